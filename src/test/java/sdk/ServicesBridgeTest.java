/*
 * Checks SDK services the game reaches through numbered messages or callApp, each test starting
 * from an app whose terms are accepted and whose player has logged in. Effects are read on three
 * sides. Requests the app sends are found with awaitRequest by path and a text fragment of the
 * body. Activities it starts are read from the shadow activity, and answers to the game are read
 * with awaitGame.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.web.WebViewParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import stubs.server.AccountEndpoints;
import testsupport.GameApp;

/** SDK services the game starts through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ServicesBridgeTest {
    private GameApp app;

    /**
     * Runs before each test, so every test begins logged in.
     */
    @Before
    public void startAndLogIn() {
        app = GameApp.startAgreed();
        GameApp.awaitGame("login", 10_000);
    }

    /**
     * Finds a data-platform report whose body holds the event name in quotes. The quotes make
     * "level_up" match only that exact JSON string, not a longer name such as "level_up_2".
     */
    private JSONObject report(String event) throws Exception {
        return new JSONObject(app.awaitRequest("/report/dap", "\"" + event + "\"", 10_000).text());
    }

    @Test
    public void analyticsEventsReachTheDataPlatform() throws Exception {
        // From args ["level","12"], the report's params must carry level with the value "12".
        GameApp.sendMessage(9, new JSONObject().put("name", "level_up").put("token", "t1")
                .put("args", new org.json.JSONArray().put("level").put("12")).toString());
        // For a revenue event, the token is reported as product_id alongside the currency.
        GameApp.sendMessage(8, new JSONObject().put("name", "purchase").put("token", "gem_100").put("currency", "JPY")
                .put("revenue", 120).put("args", new org.json.JSONArray()).toString());

        // Message 10 goes to the immediate report, where the args stay as raw JSON text in data.
        GameApp.sendMessage(10, "{\"name\":\"guild_join\",\"args\":[\"g1\",3]}");
        // Message 32 turns the role fields into a role_info report, checked below as one joined
        // string.
        GameApp.sendMessage(32, new JSONObject().put("roleId", "r9").put("serverId", "3").put("level", "12")
                .put("eventType", "2").toString());

        JSONObject event = report("level_up");
        assertEquals("12", event.getJSONObject("params").getString("level"));
        JSONObject revenue = report("purchase");
        assertEquals("JPY", revenue.getString("currency"));
        assertEquals("gem_100", revenue.getString("product_id"));
        JSONObject immediate = new JSONObject(app.awaitRequest("/report/immediate", "guild_join", 10_000).text());
        assertEquals("[\"g1\",3]", immediate.getString("data"));
        JSONObject role = report("role_info").getJSONObject("params");
        assertEquals("r9/3/12/2", role.getString("role_id") + "/" + role.getString("server_id") + "/"
                + role.getString("level") + "/" + role.getString("event_type"));
    }

    @Test
    public void vipPageOpensForAPassAccountAndVipInfoAnswers() throws Exception {
        // Binding an email first gives the player the pass account this VIP test is about.
        GameApp.sendMessage(39, "vip@example.com", "0");
        GameApp.awaitGame("sendEmailCode", 10_000);
        GameApp.sendMessage(43, new JSONObject().put("email", "vip@example.com")
                .put("code", AccountEndpoints.lastCode("vip@example.com")).toString());
        GameApp.awaitGame("bindEmail", 10_000);
        // Drops activities started so far, so the next one read is the VIP page.
        shadowOf(app.activity).clearNextStartedActivities();

        GameApp.sendMessage(36, new JSONObject().put("game_role_id", "r9").put("game_role_name", "Hero & Co")
                .put("game_server_id", "3").put("game_channel", "gp").put("game_region", "jp").toString());

        Intent page = shadowOf(app.activity).getNextStartedActivity();
        String url = ((WebViewParams) page.getSerializableExtra("extra_params")).getUrl();
        // Region and server id are joined with a dash, so "jp" and "3" give "jp-3". The role name
        // is percent-encoded with %20 for spaces and %26 for the ampersand, and the trailing &
        // shows more parameters follow role_name.
        assertTrue(url, url.contains("server_id=jp-3") && url.contains("role_id=r9") && url.contains("role_name=Hero%20%26%20Co&"));
        GameApp.sendMessage(37);
        JSONObject info = new JSONObject(GameApp.awaitGame("getLilithVipInfo", 10_000)[1]);
        // The VIP id in the page URL must match sdk_vip_id from the later info answer.
        assertTrue(url.contains("vip_id=" + info.getString("sdk_vip_id")));
        assertEquals("park_server_region of ParkConfig.json", "lilith", info.getString("sdk_region"));
    }

    @Test
    public void customerServicePageOpensWithThePspAppId() {
        shadowOf(app.activity).clearNextStartedActivities();
        // Arguments are written as JSON members without braces. The psp id given at setup must
        // show up in the intent the page call starts.
        GameApp.callApp("setUpCustomerService", "\"pspAppId\":\"psp-7\",\"bbxRegion\":\"jp\"");
        GameApp.callApp("showCustomerServicePage", "\"exInfo\":\"{}\"");

        Intent page = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull(page);
        assertTrue(page.toUri(0), page.toUri(0).contains("psp-7"));
    }

    @Test
    public void languageSetByTheGame() {
        // Message 12 takes a tag with an underscore, here split into language en and country US.
        GameApp.sendMessage(12, "en_US");

        assertEquals(new Locale("en", "US"), SDKConfig.INSTANCE.getLocale());
    }

    @Test
    public void captchaDialogShowsAndAFinishedGameGetsFailure() {
        GameApp.sendMessage(59, "provider-1", "task-1");
        Dialog captcha = ShadowDialog.getLatestDialog();
        assertTrue(captcha.isShowing());

        // Once the activity is finishing, a second captcha request is answered with failure in
        // slot 2.
        app.activity.finish();
        GameApp.sendMessage(59, "provider-1", "task-2");
        assertEquals("failure", GameApp.awaitGame("heimdallrCaptcha", 10_000)[2]);
    }

    @Test
    public void deferredDeepLinkReachesTheIntentBundle() {
        // commit writes synchronously, so the deep link is stored before getIntentBundle reads it.
        app.activity.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)
                .edit().putString("deeplink", "game://open?campaign=spring").commit();

        assertTrue(GameApp.callApp("getIntentBundle", "").contains("spring"));
    }

    @Test
    public void storeCountryAndAdjustIdAnswer() {
        GameApp.sendMessage(52);
        GameApp.sendMessage(54);

        // The store country must equal the default locale's country, and the getAdjustId answer is
        // empty here.
        assertEquals(Locale.getDefault().getCountry(), GameApp.awaitGame("getStoreCountryCode", 10_000)[1]);
        assertEquals("", GameApp.awaitGame("getAdjustId", 10_000)[1]);
    }
}
