/*
 * Builds and posts push notifications from WorkManager Data. Each notification carries an intent
 * to StartActivity, with the launch URL as an extra when the push has one. The large icon and big
 * picture are downloaded synchronously with the shared OkHttp client, and any image that fails to
 * download is simply left out. The id drawn from the push both keys the notification and serves as
 * the PendingIntent request code.
 */
package feed.reader.app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.StartActivity;
import feed.reader.app.service.MyFirebaseMessagingService;

import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Posts the app's notifications. A tap opens StartActivity, which opens the notification's launch
 * URL when it has one.
 */
public class NotificationUtil {

    private static final String CHANNEL_ID = "feed_reader_notifications";

    private final Context mContext;

    public NotificationUtil(Context context) {
        // Only the application context is kept, so the helper never holds on to an activity.
        mContext = context.getApplicationContext();
    }

    public void cancelAllNotifications() {
        NotificationManagerCompat.from(mContext).cancelAll();
    }

    /**
     * A notification from a push's data: title, content, large icon and big picture (URLs), launch
     * URL and the call-to-action text of its button. Runs on a worker thread: the images are
     * downloaded here.
     */
    public void createNewFCMNotification(Data data) {
        String title = data.getString(MyFirebaseMessagingService.KEY_TITLE);
        String content = data.getString(MyFirebaseMessagingService.KEY_CONTENT);
        String launchUrl = data.getString(MyFirebaseMessagingService.KEY_LAUNCH_URL);
        String cta = data.getString(MyFirebaseMessagingService.KEY_CTA);
        String notificationId = data.getString("notificationId");

        Intent intent = new Intent(mContext, StartActivity.class);
        // A tap starts a fresh task and clears the old one, so StartActivity opens as the only
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!TextUtils.isEmpty(launchUrl)) {
            intent.putExtra(MyFirebaseMessagingService.KEY_LAUNCH_URL, launchUrl);
        }
        // A push with the same notificationId gets the same hash, so it replaces the earlier
        // notification. Without an id, the current time is cut to its low 32 bits, which can be
        // negative. That is still a valid id.
        int id = TextUtils.isEmpty(notificationId) ? (int) System.currentTimeMillis() : notificationId.hashCode();
        // Using the id as request code keeps each notification's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite another notification's launch URL. FLAG_IMMUTABLE
        // is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_share_variant_24dp)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        // Blocking network calls: this must run off the main thread, or Android throws
        // NetworkOnMainThreadException.
        Bitmap largeIcon = download(data.getString(MyFirebaseMessagingService.KEY_LARGE_ICON));
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Bitmap bigPicture = download(data.getString(MyFirebaseMessagingService.KEY_BIG_PICTURE));
        if (bigPicture != null) {
            // A downloaded big picture replaces the BigTextStyle set above, and the content moves
            // to the summary line.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(content));
        }
        if (!TextUtils.isEmpty(cta)) {
            // The action button fires the same intent as a tap on the notification, and has no
            // icon.
            builder.addAction(0, cta, pendingIntent);
        }

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O on; creating one that already exists does not add a
            // second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, builder.build());
    }

    private Bitmap download(String url) {
        if (TextUtils.isEmpty(url)) return null;
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpSingleton.getInstance().getClient().newCall(request).execute()) {
            // A non-2xx response, a missing body, or bytes that do not decode as an image all
            // yield null.
            if (!response.isSuccessful() || response.body() == null) return null;
            try (InputStream in = response.body().byteStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL, is swallowed; the notification is then
            // posted without that image.
            if (BuildConfig.DEBUG) {
                Timber.e("download() error= %s", e.getMessage());
            }
            return null;
        }
    }
}
