/*
 * Receives Firebase Cloud Messaging pushes. onMessageReceived logs the sender, logs a non-empty
 * data payload and calls scheduleJob, then logs a notification payload's body if one is present.
 * sendNotification posts the notification's body on the default channel; tapping it opens
 * AppActivity.
 */
package sdk.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import sh.galvadex.hgame.AppActivity;

public class HGFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "HGFirebaseMsgService";
    private static final String NOTIFICATION_CHANNEL_ID = "default_channel";
    private Context mContext;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Reached only when the data map has entries; a notification-only push skips it.
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    public void init(Context context) {
        mContext = context;
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, AppActivity.class);
        // CLEAR_TOP finishes any activities above an existing AppActivity in the task instead of
        // stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent once. FLAG_IMMUTABLE fixes its Intent, and
        // Android requires a mutability flag from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(0, notificationBuilder.build());
    }
}
