/*
 * The sdk area's endpoints of the stand-in server: the crash-report upload (CrashSight's
 * /pb/async), the analytics reports (data-platform events, immediate reports) and the PupAuth
 * pages waiting per app id. What arrives is kept for tests to read.
 */
package stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkEndpoints {
    private static final List<JSONObject> crashReports = Collections.synchronizedList(new ArrayList<>());
    private static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> pupAuthPages = new ConcurrentHashMap<>();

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
        StubServer.Handler report = r -> {
            JSONObject body = new JSONObject(r.text());
            if (body.optString("app_id").isEmpty()) {
                return StubServer.Response.json(400, "{\"code\":-1,\"msg\":\"app_id missing\"}");
            }
            reports.add(body.put("path", r.path));
            return StubServer.Response.json(200, "{\"code\":0}");
        };
        s.on("/api/park/sdk/report/", report);
        s.on("/api/park/sdk/pupauth/pending", r -> {
            String pupId = pupAuthPages.get(r.query.getOrDefault("app_id", ""));
            JSONObject answer = new JSONObject();
            if (pupId != null) {
                answer.put("pup_id", pupId).put("url", "https://" + r.host + "/pupauth/page");
            }
            return StubServer.Response.json(200, answer.toString());
        });
    }

    /** Reports received so far (each with the "path" it was posted to), oldest first. */
    public static List<JSONObject> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** Makes a PupAuth page wait for the players of this app. */
    public static void addPupAuthPage(String appId, String pupId) {
        pupAuthPages.put(appId, pupId);
    }

    /** Crash reports received so far, oldest first. */
    public static List<JSONObject> crashReports() {
        synchronized (crashReports) {
            return new ArrayList<>(crashReports);
        }
    }
}
