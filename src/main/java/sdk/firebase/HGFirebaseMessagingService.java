/*
 * Receives Firebase Cloud Messaging pushes. onMessageReceived logs the sender, logs a non-empty
 * data payload and calls scheduleJob, then logs a notification payload's body if one is present.
 * sendNotification prepares a PendingIntent that opens AppActivity, along with a builder on the
 * default channel.
 */
package sdk.firebase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
    }
}
