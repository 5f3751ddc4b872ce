package sh.galvadex.hgame;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameApp;

/** G14 push: the jump id of the notification the game was opened from, notification permission, push id. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void theGameOpenedFromANotificationReadsItsId() {
        GameApp.start(new Intent(Intent.ACTION_MAIN).putExtra(IPlatform.EXTRA_NOTIFY_ID, 7));
        assertEquals("7", GameApp.callApp("getNotificationJumpId", ""));
        assertEquals("True", GameApp.callApp("checkNotificationPer", ""));
        assertEquals("no Firebase set up here", "", GameApp.callApp("getPushClientId", ""));
    }
}
