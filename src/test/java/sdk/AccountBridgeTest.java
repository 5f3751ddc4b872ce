package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.game.NativeGame;
import stubs.server.AccountEndpoints;

/** S1-S9: the account jobs the game starts through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AccountBridgeTest {
    private GameStarter app;
    private String[] login;

    @Before
    public void startAndLogIn() {
        app = SdkTestSupport.startAndAnswerTerms(true);
        login = SdkTestSupport.game("login");
    }

    @Test
    public void acceptedTermsLogTheDeviceInAndCode1LogsInAgain() {
        assertEquals("success", login[1]);
        NativeGame.clear();

        GameStarter.sendMessage(1);

        assertEquals(login[2], SdkTestSupport.game("login")[2]);
    }

    @Test
    public void switchAccountScreenOpens() {
        GameStarter.sendMessage(45);

        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.galnotra.sdk.account.ui.SwitchAccountActivity", started.getComponent().getClassName());
    }

    @Test
    public void emailCodeThenBindEmail() throws Exception {
        GameStarter.sendMessage(39, "player@example.com", "0");
        assertEquals("", SdkTestSupport.game("sendEmailCode")[1]);

        String code = AccountEndpoints.lastCode("player@example.com");
        GameStarter.sendMessage(43, new JSONObject().put("email", "player@example.com").put("code", code).toString());

        assertEquals("{}", SdkTestSupport.game("bindEmail")[1]);
        assertEquals("1", new JSONObject(GameStarter.callApp("getAccountInfo", "")).optString("isLinkedEmail"));
    }

    @Test
    public void wrongBindCodeReportsTheServerError() throws Exception {
        GameStarter.sendMessage(43, new JSONObject().put("email", "other@example.com").put("code", "000000").toString());

        JSONObject answer = new JSONObject(SdkTestSupport.game("bindEmail")[1]);
        assertTrue(answer.getInt("errCode") != 0);
    }

    @Test
    public void loginOrRegisterWithTheGamesUidAndToken() throws Exception {
        JSONObject session = new JSONObject().put("appUid", Long.parseLong(login[2])).put("appToken", login[4]);

        GameStarter.sendMessage(41, session.toString());

        assertEquals(Long.parseLong(login[2]), new JSONObject(SdkTestSupport.game("loginOrRegister")[1]).getLong("appUid"));
    }

    @Test
    public void availableLoginTypesAndAppId() throws Exception {
        assertTrue(new JSONObject(GameStarter.callApp("getAvailableLoginTypes", "")).length() > 0);
        assertNotNull(GameStarter.callApp("isNewSeg", ""));
    }

    @Test
    public void refreshedTokenReachesTheGameAsSwitch() {
        AccountEndpoints.expireTokens();
        NativeGame.clear();

        GameStarter.sendMessage(1);

        String[] refreshed = SdkTestSupport.game("switch");
        assertEquals(login[2], refreshed[2]);
        assertTrue(!login[4].equals(refreshed[3]));
    }
}
