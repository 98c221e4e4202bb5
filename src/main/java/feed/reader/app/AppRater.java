/*
 * Decides when to ask the user to rate the app, and shows the rating dialog. initializeAppRater
 * counts launches and stores the first-launch time in preferences. It shows the dialog once both
 * the launch count and the elapsed days reach remotely configured thresholds. Tapping Rate opens
 * the store listing and, when the device is online and not in test mode, sets a preference that
 * stops automatic prompts. showTestRateDialog shows the dialog directly and suppresses that
 * preference write.
 */
package feed.reader.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.concurrent.TimeUnit;

public class AppRater {

    private Activity mActivity;
    private AlertDialog mAlertDialog;
    /**
     * Once showTestRateDialog sets it, it stays true for this instance, so a later rating through
     * the same instance never disables prompts.
     */
    private boolean mIsTestMode = false;

    public AppRater() {
    }

    public AppRater(Activity activity) {
        mActivity = activity;
    }

    /**
     * A user click skips the disabled check but still increments the counter and must meet both
     * thresholds before the dialog appears.
     */
    public void initializeAppRater(boolean isUserClick) {
        if (!isUserClick) {
            boolean isDisableAppRater = PrefUtils.isDisableAppRater(mActivity);
            if (isDisableAppRater) {
                return; //user interacted already
            }
        }

        long launchCount = PrefUtils.getAppRaterLaunchCount(mActivity);
        launchCount++;

        PrefUtils.setAppRaterLaunchCount(mActivity, launchCount);

        long dateFirstLaunch = PrefUtils.getAppRaterDateFirstLaunch(mActivity);
        // Zero means no first launch is stored yet, so the first call stamps the current time and
        // later calls measure from it.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            PrefUtils.setAppRaterDateFirstLaunch(mActivity, dateFirstLaunch);
        }

        long daysUntilPrompt = RemoteConfig.getAppRaterDaysUntilPrompt();
        long launchesUntilPrompt = RemoteConfig.getAppRaterLaunchesUntilPrompt();
        //Wait at least n launches and n days before opening
        if (launchCount >= launchesUntilPrompt) {
            // Example: with 3 days and 5 launches configured, the fifth or a later call made at
            // least 72 hours after the first launch shows the dialog; earlier calls only increment
            // the count.
            if (System.currentTimeMillis() >= dateFirstLaunch + TimeUnit.DAYS.toMillis(daysUntilPrompt)) {
                showRateDialog();
            }
        }
    }

    public void showTestRateDialog() {
        mIsTestMode = true;
        showRateDialog();
    }


    private void showRateDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(mActivity.getString(R.string.apprater_rate_this_app));
        dialogBuilder.setMessage(R.string.apprater_5_star_rating);
        dialogBuilder.setPositiveButton(R.string.apprater_rate, (dialog, which) -> onRateAppClicked());
        dialogBuilder.setNeutralButton(R.string.apprater_not_now, (dialog, which) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        mAlertDialog = dialogBuilder.create();
        mAlertDialog.show();
    }


    private void onRateAppClicked() {
        // When offline, the disable flag is not written, so automatic prompts continue on later
        // launches.
        if (NetworkUtils.isConnected(mActivity)) {
            disableAppRater();
        }

        openAppStore();

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    private void disableAppRater() {
        if (!mIsTestMode) {
            PrefUtils.setIsDisableAppRater(mActivity, true); // prevent show of dialog again once user has rated
        }
    }


    private void openAppStore() {
        // Any failure, for example no app able to handle the market: URI, is swallowed, and the
        // caller still dismisses the dialog afterwards.
        try {
            String appPackageName = RemoteConfig.getAppPackageName();
            String uriString = String.format("market://details?id=%s", appPackageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            mActivity.startActivity(intent);
        } catch (Exception e) {
            // Could not launch market
        }
    }

}
