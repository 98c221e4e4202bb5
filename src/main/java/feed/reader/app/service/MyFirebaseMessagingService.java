/*
 * Holds the string keys under which MyNotificationServiceExtension stores notification fields in
 * WorkManager Data, which NotificationWorker then passes to NotificationUtil.
 */
package feed.reader.app.service;

public class MyFirebaseMessagingService {

    /**
     * Keys for the notification Data that MyNotificationServiceExtension writes.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_BIG_PICTURE = "bigPicture";
    public static final String KEY_LARGE_ICON = "largeIcon";
    public static final String KEY_LAUNCH_URL = "launchURL";
    public static final String KEY_CTA = "CTA";
}
