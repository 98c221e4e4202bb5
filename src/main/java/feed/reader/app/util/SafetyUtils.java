/*
 * Decides whether the app install looks legitimate, whether it runs on an emulator and whether the
 * device is rooted, each gated by a remote config flag. The installer check parses an update JSON
 * into AppUpdate and compares the package that installed the app against its allowed list. The
 * emulator check scores build properties, the GL renderer and a shared-folder path, and caches the
 * score in a static field so the probes run only once per process. Every public check swallows
 * exceptions and then returns the lenient answer: valid install, not an emulator, not rooted.
 */
package feed.reader.app.util;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.google.gson.Gson;

import feed.reader.app.BuildConfig;
import feed.reader.app.model.AppUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SafetyUtils {

    // Cached emulator score, computed once on first check
    private static int rating = -1;

    /**
     * Debug builds, an empty config, and any exception (bad JSON, a null result) all count as
     * valid. With checking enabled and installer "a" allowed: "a" passes, "b" fails, and an
     * unknown installer ("") also fails through the final return.
     */
    public static boolean isValidInstall(Context ctx) {
        if (BuildConfig.DEBUG) return true;
        boolean isCheckInstaller = false;
        String installerName;
        try {
            String updateJson = RemoteConfig.getAppNewUpdateDialogJson();
            if (TextUtils.isEmpty(updateJson)) return true;
            AppUpdate appUpdate = new Gson().fromJson(updateJson, AppUpdate.class);
            ArrayList<String> installersList = appUpdate.installers;
            // Checking is enabled only with the flag set and a non-empty list, so a null or empty
            // list disables the check.
            isCheckInstaller = appUpdate.isCheckInstaller &&
                    installersList != null && !installersList.isEmpty();
            if (isCheckInstaller) {
                installerName = getInstallerPackageName(ctx);
                if (!TextUtils.isEmpty(installerName)) {
                    return installersList.contains(installerName);
                }
            }
        } catch (Exception e) {
            return true;
        }
        // Reached with checking enabled only when no installer name was found, which then fails
        // the install.
        return !isCheckInstaller;
    }

    public static boolean isEmulator() {
        try {
            // Short-circuit means build probing never runs, and the score is never cached, while
            // the remote flag is off.
            return RemoteConfig.isCheckEmulator() && checkBuildInformation();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRooted() {
        try {
            // Root detection is delegated to the Crashlytics helper, and only when the remote flag
            // allows it.
            return RemoteConfig.isCheckRoot() && CommonUtils.isRooted();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns "" rather than null when nothing is found or a lookup throws, so callers can test
     * with TextUtils.isEmpty.
     */
    private static String getInstallerPackageName(Context ctx) {
        try {
            String packageName = ctx.getPackageName();
            PackageManager pm = ctx.getPackageManager();
            String installerPackageName;
            // On Android R and later the InstallSourceInfo API is tried first; an empty result
            // there still falls through to the older per-package lookup below.
            if (AppUtils.hasAndroidR()) {
                InstallSourceInfo source = pm.getInstallSourceInfo(packageName);
                if (source != null) {
                    installerPackageName = source.getInstallingPackageName();
                    if (!TextUtils.isEmpty(installerPackageName)) {
                        return installerPackageName;
                    }
                }
            }
            installerPackageName = pm.getInstallerPackageName(packageName);
            if (!TextUtils.isEmpty(installerPackageName)) {
                return installerPackageName;
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Each of the seven property groups adds at most 1 point, and the GL renderer and
     * shared-folder probes add 10 each. For example, matches on product, hardware and fingerprint
     * give 3, which is not above the threshold, while any single 10-point probe exceeds it on its
     * own.
     */
    private static boolean checkBuildInformation() {
        int newRating = 0;
        Locale locale = Locale.US;
        // Values are lowercased with a fixed locale so matching does not depend on the device
        // language; they are only read on the first computation.
        String BRAND = Build.BRAND != null ? Build.BRAND.toLowerCase(locale) : "";
        String DEVICE = Build.DEVICE != null ? Build.DEVICE.toLowerCase(locale) : "";
        String FINGERPRINT = Build.FINGERPRINT != null ? Build.FINGERPRINT.toLowerCase(locale) : "";
        String HARDWARE = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase(locale) : "";
        String MANUFACTURER = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(locale) : "";
        String MODEL = Build.MODEL != null ? Build.MODEL.toLowerCase(locale) : "";
        String PRODUCT = Build.PRODUCT != null ? Build.PRODUCT.toLowerCase(locale) : "";
        if (rating < 0) {
            if (PRODUCT.contains("sdk") || PRODUCT.contains("andy") || PRODUCT.contains("ttvm") || PRODUCT.contains("droid4x") || PRODUCT.contains("nox") || PRODUCT.contains("vbox")) {
                newRating++;
            }
            if (MANUFACTURER.contains("genymotion") || MANUFACTURER.contains("andy") || MANUFACTURER.contains("mit") || MANUFACTURER.contains("nox") || MANUFACTURER.contains("tiantianvm")) {
                newRating++;
            }
            if (BRAND.startsWith("generic") || BRAND.contains("generic_x86") || BRAND.contains("ttvm") || BRAND.contains("andy")) {
                newRating++;
            }
            if (DEVICE.startsWith("generic") || DEVICE.contains("generic_x86") || DEVICE.contains("andy") || DEVICE.contains("ttvm") || DEVICE.contains("droid4x") || DEVICE.contains("nox") || DEVICE.contains("vbox")) {
                newRating++;
            }
            if (MODEL.contains("android sdk built for x86") || MODEL.contains("andy") || MODEL.contains("droid4x") || MODEL.contains("emulator") || MODEL.contains("google_sdk") || MODEL.contains("tiantianvm")) {
                newRating++;
            }
            if (HARDWARE.contains("goldfish") || HARDWARE.contains("nox") || HARDWARE.contains("ttvm") || HARDWARE.contains("ranchu") || HARDWARE.contains("vbox")) {
                newRating++;
            }
            if (FINGERPRINT.startsWith("generic") || FINGERPRINT.startsWith("unknown") || FINGERPRINT.contains("sdk") || FINGERPRINT.contains("andy") || FINGERPRINT.contains("ttvm") || FINGERPRINT.contains("vbox")) {
                newRating++;
            }
            try {
                // May return null, for example without a current GL context, which is why the null
                // check follows and the call is wrapped in try.
                String GLES20_RENDERER = GLES20.glGetString(GLES20.GL_RENDERER);
                if (GLES20_RENDERER != null) {
                    if (GLES20_RENDERER.contains("Bluestacks") || GLES20_RENDERER.contains("Translator")) {
                        newRating = newRating + 10;
                    }
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
            try {
                File bstShareFile = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");
                if (bstShareFile.exists()) {
                    newRating = newRating + 10;
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
            // Stored even when 0, so later calls skip every probe and reuse this score.
            rating = newRating;
        }
        return rating > 3;
    }
}
