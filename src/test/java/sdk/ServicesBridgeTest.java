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

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import stubs.server.AccountEndpoints;
import stubs.server.SdkEndpoints;

/** K1, K3, K4, K5, K6, K14: SDK services the game starts through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ServicesBridgeTest {
    private GameStarter app;

    @Before
    public void startAndLogIn() {
        app = SdkTestSupport.startAndAnswerTerms(true);
        SdkTestSupport.game("login");
    }

    @Test
    public void analyticsEventsReachTheDataPlatform() throws Exception {
        GameStarter.sendMessage(9, new JSONObject().put("name", "level_up").put("token", "t1")
                .put("args", new org.json.JSONArray().put("level").put("12")).toString());
        GameStarter.sendMessage(8, new JSONObject().put("name", "purchase").put("token", "gem_100").put("currency", "JPY")
                .put("revenue", 120).put("args", new org.json.JSONArray()).toString());

        JSONObject event = SdkTestSupport.until(() -> SdkEndpoints.reports().stream()
                .filter(r -> r.optString("event").equals("level_up")).findFirst().orElse(null));
        assertEquals("12", event.getJSONObject("params").getString("level"));
        JSONObject revenue = SdkTestSupport.until(() -> SdkEndpoints.reports().stream()
                .filter(r -> r.optString("event").equals("purchase")).findFirst().orElse(null));
        assertEquals("JPY", revenue.getString("currency"));
        assertEquals("gem_100", revenue.getString("product_id"));
    }

    @Test
    public void vipPageOpensForAPassAccountAndVipInfoAnswers() throws Exception {
        GameStarter.sendMessage(39, "vip@example.com", "0");
        SdkTestSupport.game("sendEmailCode");
        GameStarter.sendMessage(43, new JSONObject().put("email", "vip@example.com")
                .put("code", AccountEndpoints.lastCode("vip@example.com")).toString());
        SdkTestSupport.game("bindEmail");
        shadowOf(app.activity).clearNextStartedActivities();

        GameStarter.sendMessage(36, new JSONObject().put("game_role_id", "r9").put("game_role_name", "Hero")
                .put("game_server_id", "3").put("game_channel", "gp").put("game_region", "jp").toString());

        Intent page = shadowOf(app.activity).getNextStartedActivity();
        String url = ((WebViewParams) page.getSerializableExtra("extra_params")).getUrl();
        assertTrue(url, url.contains("server_id=jp-3") && url.contains("role_id=r9"));
        GameStarter.sendMessage(37);
        JSONObject info = new JSONObject(SdkTestSupport.game("getLilithVipInfo")[1]);
        assertTrue(url.contains("vip_id=" + info.getString("sdk_vip_id")));
    }

    @Test
    public void customerServicePageOpensWithThePspAppId() {
        shadowOf(app.activity).clearNextStartedActivities();
        GameStarter.callApp("setUpCustomerService", "\"pspAppId\":\"psp-7\",\"bbxRegion\":\"jp\"");
        GameStarter.callApp("showCustomerServicePage", "\"exInfo\":\"{}\"");

        Intent page = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull(page);
        assertTrue(page.toUri(0), page.toUri(0).contains("psp-7"));
    }

    @Test
    public void languageSetByTheGame() {
        GameStarter.sendMessage(12, "en_US");

        assertEquals(new Locale("en", "US"), SDKConfig.INSTANCE.getLocale());
    }

    @Test
    public void captchaDialogShowsAndAFinishedGameGetsFailure() {
        GameStarter.sendMessage(59, "provider-1", "task-1");
        Dialog captcha = ShadowDialog.getLatestDialog();
        assertTrue(captcha.isShowing());

        app.activity.finish();
        GameStarter.sendMessage(59, "provider-1", "task-2");
        assertEquals("failure", SdkTestSupport.game("heimdallrCaptcha")[2]);
    }

    @Test
    public void fauUploadAnswersWithTheFile() throws Exception {
        File file = new File(app.activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }

        GameStarter.sendMessage(46, new JSONObject().put("filePath", file.getPath()).put("uid", 1001).toString());

        assertEquals(file.getPath(), SdkTestSupport.game("onFauUploadFileResult")[2]);
    }

    @Test
    public void deferredDeepLinkReachesTheIntentBundle() {
        app.activity.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)
                .edit().putString("deeplink", "game://open?campaign=spring").commit();

        assertTrue(GameStarter.callApp("getIntentBundle", "").contains("spring"));
    }

    @Test
    public void adjustIdAnswersEmpty() {
        GameStarter.sendMessage(54);

        assertEquals("", SdkTestSupport.game("getAdjustId")[1]);
    }
}
