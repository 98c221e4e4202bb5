/*
 * Turns each incoming OneSignal push into background work instead of letting OneSignal show it.
 * The notification's id, title, body, images, launch URL and first button text are copied into a
 * WorkManager Data bundle. A push with both a launch URL and button text goes to
 * NotificationWorker with that bundle. Any other push only triggers
 * FeedPeriodicSyncWorker.scheduleOneSignalWork.
 */
package feed.reader.app.service;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import feed.reader.app.service.feed.FeedPeriodicSyncWorker;

import java.util.List;

public class MyNotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
        // Declared outside the try so the launch-URL check below can tell whether button text was
        // found; it stays null when there are no buttons.
        String cta = null;
        try {
            OSNotification notification = notificationReceivedEvent.getNotification();
            String notificationID = notification.getNotificationId();
            String title = notification.getTitle();
            String body = notification.getBody();
            notification.getSmallIcon();
            String largeIcon = notification.getLargeIcon();
            String bigPicture = notification.getBigPicture();
            String launchURL = notification.getLaunchURL();
            List<OSNotification.ActionButton> actionButtons = notification.getActionButtons();
            Data.Builder builder = new Data.Builder();
            builder.putString("notificationId", notificationID);
            builder.putString(MyFirebaseMessagingService.KEY_TITLE, title);
            builder.putString(MyFirebaseMessagingService.KEY_CONTENT, body);
            builder.putString(MyFirebaseMessagingService.KEY_BIG_PICTURE, bigPicture);
            builder.putString(MyFirebaseMessagingService.KEY_LARGE_ICON, largeIcon);
            builder.putString(MyFirebaseMessagingService.KEY_LAUNCH_URL, launchURL);
            // Only the first button's text is kept; with a null or empty list no CTA key is
            // written.
            if (actionButtons != null && actionButtons.size() > 0) {
                cta = actionButtons.get(0).getText();
                builder.putString(MyFirebaseMessagingService.KEY_CTA, cta);
            }

            // Example: a launch URL plus a first button reading 'Open' enqueues
            // NotificationWorker; a launch URL with no buttons, or no launch URL at all, takes the
            // scheduling call instead.
            if (!TextUtils.isEmpty(launchURL)) {
                if (!TextUtils.isEmpty(cta)) {
                    OneTimeWorkRequest work = new OneTimeWorkRequest
                            .Builder(NotificationWorker.class)
                            .setInputData(builder.build())
                            .build();
                    WorkManager workManager = WorkManager.getInstance(context);
                    workManager.beginWith(work).enqueue();
                } else {
                    FeedPeriodicSyncWorker.scheduleOneSignalWork(context);
                }
            } else {
                FeedPeriodicSyncWorker.scheduleOneSignalWork(context);
            }
        } catch (Exception e) {
            // ignored
        }
        // Kept in its own try so the event is still completed even when reading fields or
        // enqueuing work threw above.
        try {
            // the notification itself is not displayed by OneSignal
            notificationReceivedEvent.complete(null);
        } catch (Exception e) {
            // ignored
        }
    }
}
