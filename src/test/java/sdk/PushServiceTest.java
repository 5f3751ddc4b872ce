/*
 * Feeds one Firebase RemoteMessage straight into the messaging service and checks the notification
 * it posts. The bundle's gcm.n.body value must come back as the notification's content text. The
 * notification's tap intent must target AppActivity, so tapping it opens the game.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.firebase.HGFirebaseMessagingService;
import sh.galvadex.hgame.AppActivity;

/** A pushed notification is shown and opens the game. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    @Test
    public void pushedNotificationIsShownAndOpensTheGame() {
        // setupService creates the service and runs its onCreate, as a real start would.
        HGFirebaseMessagingService service = Robolectric.setupService(HGFirebaseMessagingService.class);
        Bundle push = new Bundle();
        push.putString("from", "sender-1");
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.body", "The raid starts");

        service.onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is checked.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The raid starts", shadowOf(shown).getContentText());
        assertEquals(AppActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
