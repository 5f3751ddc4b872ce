/*
 * The sdk area's endpoints of the stand-in server: the crash-report upload (CrashSight's
 * /pb/async), whose reports are kept for tests to read.
 */
package stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SdkEndpoints {
    private static final List<JSONObject> crashReports = Collections.synchronizedList(new ArrayList<>());

    private SdkEndpoints() {
    }

    public static void register(StubServer s) {
        s.on("/pb/async", r -> {
            if (!"POST".equals(r.method)) {
                return StubServer.Response.json(405, "{\"status\":-1}");
            }
            JSONObject report = new JSONObject(r.text());
            crashReports.add(report);
            return StubServer.Response.json(200, new JSONObject().put("status", 0)
                    .put("id", crashReports.size()).toString());
        });
    }

    /** Crash reports received so far, oldest first. */
    public static List<JSONObject> crashReports() {
        synchronized (crashReports) {
            return new ArrayList<>(crashReports);
        }
    }
}
