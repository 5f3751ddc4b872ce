package sdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.SdkEndpoints;

/** G17: the game's log and uid reach the crash-report server with the app's user data. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test
    public void gameLogIsReportedWithUidAndUserData() throws Exception {
        SdkTestSupport.startAndAnswerTerms(true);
        SdkTestSupport.game("onGlobalProtocolResult");

        GameStarter.callApp("setBuglyUid", "\"uid\":\"42\"");
        GameStarter.invoke("log2bugly", "{\"msg\":\"quest 7 stuck\"}");

        JSONObject report = SdkTestSupport.until(() -> SdkEndpoints.crashReports().stream()
                .filter(r -> "quest 7 stuck".equals(r.optString("message"))).findFirst().orElse(null));
        assertEquals("42", report.optString("user_id"));
        assertEquals(1, report.optInt("crash_type"));
        assertEquals("false", report.getJSONObject("user_data").optString("K#isTeamServer"));
    }
}
