package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.game.NativeGame;
import stubs.server.SdkEndpoints;

/** G1/G2, the SDK side of the start: configuration, terms, onGlobalProtocolResult, reports. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Test
    public void firstStartReportsTheGlobalProtocolOnceTheTermsAreAccepted() {
        SDKInterface.isGlobalPrivacyAgree = false;
        GameStarter.start();
        assertEquals("False", GameStarter.callApp("getGlobalPrivacyAgree", ""));
        assertTrue(NativeGame.messages().stream().noneMatch(m -> m[0].equals("onGlobalProtocolResult")));

        SdkTestSupport.answerTerms(true);

        assertEquals("success", SdkTestSupport.game("onGlobalProtocolResult")[1]);
        assertEquals("True", GameStarter.callApp("getGlobalPrivacyAgree", ""));
        assertEquals("success", SdkTestSupport.game("login")[1]);
    }

    @Test
    public void refusingTheTermsLaterLeavesTheGame() {
        GameStarter app = SdkTestSupport.startAndAnswerTerms(true);
        SdkTestSupport.game("login");

        SdkTestSupport.answerTerms(false);

        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void activityEventsReachTheDataPlatform() {
        GameStarter app = SdkTestSupport.startAndAnswerTerms(true);
        SdkTestSupport.game("onGlobalProtocolResult");

        app.controller.pause();

        assertNotNull(SdkTestSupport.until(() -> SdkEndpoints.reports().stream()
                .filter(r -> r.optString("event").equals("activity_pause")).findFirst().orElse(null)));
    }
}
