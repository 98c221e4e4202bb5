package feed.reader.app.ui.enums;

/**
 * The share targets, with the package of the app a share goes to (empty when the target is not one
 * app).
 */
public enum CustomSocial {
    WHATSAPP("com.whatsapp"),
    FACEBOOK("com.facebook.katana"),
    TELEGRAM("org.telegram.messenger"),
    TWITTER("com.twitter.android"),
    MESSAGE(""),
    COPY(""),
    REPORT(""),
    ANDROID("");

    private final String packageName;

    CustomSocial(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
