/*
 * Follows the local-notification path end to end. sendNotify schedules an alarm, and firing that
 * alarm's PendingIntent posts the notification. The notification's content intent then relaunches
 * the game with a jump id it can read back. APP reaches the AlarmManager and NotificationManager
 * whose shadows record what was scheduled and shown. A second test covers cancelNotify, both on a
 * pending alarm and on a notification already shown, and checks the default title used when none
 * is given.
 */
package sh.galvadex.hgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import testsupport.GameApp;

/** Push: local notifications the game schedules and cancels, the jump id of the one it was opened from, push id. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final Context APP = RuntimeEnvironment.getApplication();

    @Test
    public void aScheduledNotificationShowsAndOpensTheGameWithItsId() throws Exception {
        GameApp.start();
        // The time is captured before the call so the trigger can be checked as now plus the delay
        // in seconds. A delay of 600 becomes 600_000 ms, and the 5 s slack absorbs the time spent
        // inside the call.
        long now = System.currentTimeMillis();
        // On success sendNotify answers with an empty string.
        assertEquals("", GameApp.callApp("sendNotify", "\"title\":\"Energy\",\"text\":\"Full again\",\"delay\":600,\"notifyId\":7"));
        AlarmManager alarms = (AlarmManager) APP.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 600_000) < 5_000);

        // Sending the alarm's operation plays the system firing it, and idle runs the posted work
        // so notification 7 exists before it is looked up by its notifyId.
        alarm.operation.send();
        GameApp.idle();
        NotificationManager manager = (NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", shown.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent is what tapping the notification would launch. Starting the game with
        // it makes getNotificationJumpId answer the notifyId as the string "7".
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        GameApp.start(open);
        assertEquals("7", GameApp.callApp("getNotificationJumpId", ""));
        assertEquals("True", GameApp.callApp("checkNotificationPer", ""));
        assertEquals("no Firebase set up here", "", GameApp.callApp("getPushClientId", ""));
    }

    @Test
    public void cancelDropsScheduledAndShownNotifications() {
        GameApp.start();
        // With delay 60, notifyId 3 only schedules an alarm. With no delay, notifyId 4 is shown at
        // once, and having no title it gets the default title checked below.
        GameApp.callApp("sendNotify", "\"text\":\"later\",\"delay\":60,\"notifyId\":3");
        GameApp.callApp("sendNotify", "\"text\":\"now\",\"notifyId\":4");
        NotificationManager manager = (NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Security", shadowOf(manager).getNotification(4).extras.getString(Notification.EXTRA_TITLE));

        GameApp.callApp("cancelNotify", "\"notifyId\":3");
        GameApp.callApp("cancelNotify", "\"notifyId\":4");
        // After both cancels no alarm remains and notification 4 is gone. This game was started
        // without a notification intent, so the jump id stays empty.
        assertNull(shadowOf((AlarmManager) APP.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertNull(shadowOf(manager).getNotification(4));
        assertEquals("", GameApp.callApp("getNotificationJumpId", ""));
    }
}
