/*
 * The game's local notifications: schedule posts one after a delay (an alarm that comes back to this
 * receiver), cancel drops it, scheduled or shown. Tapping it opens the game with the notification's
 * id (IPlatform.EXTRA_NOTIFY_ID), which the game reads back as its jump id.
 */
package sh.galvadex.hgame.tools;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galvadex.hgame.gp.R;

import sh.galvadex.hgame.IPlatform;

public class LocalNotifyReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "default_channel";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";

    private static PendingIntent alarm(Context context, int notifyId, Intent intent) {
        return PendingIntent.getBroadcast(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Shows the notification delaySeconds from now (at once for 0 or less). */
    public static void schedule(Context context, int notifyId, String title, String text, int delaySeconds) {
        Intent intent = new Intent(context, LocalNotifyReceiver.class)
                .putExtra(IPlatform.EXTRA_NOTIFY_ID, notifyId).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TEXT, text);
        if (delaySeconds <= 0) {
            show(context, intent);
            return;
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, alarm(context, notifyId, intent));
    }

    public static void cancel(Context context, int notifyId) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(alarm(context, notifyId, new Intent(context, LocalNotifyReceiver.class)));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        show(context, intent);
    }

    private static void show(Context context, Intent intent) {
        int notifyId = intent.getIntExtra(IPlatform.EXTRA_NOTIFY_ID, 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(IPlatform.EXTRA_NOTIFY_ID, notifyId);
        manager.notify(notifyId, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notifyId, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
