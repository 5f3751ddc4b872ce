/*
 * The common area's endpoints of the stand-in server:
 * - the parkway config CDN: GET /park/parkway/[pre/]<envId>.json and <envId>_report.json. The config is
 *   computed from the request: the env id names the app, "pre/" gives the staging environment, and the
 *   SDK API and web hosts point at this server itself (the Host it was reached at).
 *   setParkwayDown(true) makes it answer 503.
 * - the offline-log upload: PUT (signed URL) or multipart POST (OSS PostObject) under /park/log/upload,
 *   kept for tests to read.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CommonEndpoints {
    private static final List<StubServer.Request> logUploads = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean parkwayDown;

    private CommonEndpoints() {
    }

    public static void register(StubServer s) {
        s.on("/park/parkway/", CommonEndpoints::parkway);
        s.on("/park/log/upload", r -> {
            if (!"PUT".equals(r.method) && !"POST".equals(r.method)) {
                return StubServer.Response.json(405, "{}");
            }
            logUploads.add(r);
            return new StubServer.Response(200, "text/plain", new byte[0]);
        });
    }

    /** While true the parkway CDN answers 503. */
    public static void setParkwayDown(boolean down) {
        parkwayDown = down;
    }

    /** Offline-log uploads received so far, oldest first. */
    public static List<StubServer.Request> logUploads() {
        synchronized (logUploads) {
            return new ArrayList<>(logUploads);
        }
    }

    private static StubServer.Response parkway(StubServer.Request r) throws Exception {
        if (!"GET".equals(r.method)) {
            return StubServer.Response.json(405, "{}");
        }
        if (parkwayDown) {
            return StubServer.Response.json(503, "{}");
        }
        String name = r.path.substring("/park/parkway/".length());
        boolean staging = name.startsWith("pre/");
        if (staging) {
            name = name.substring(4);
        }
        if (name.isEmpty() || name.contains("/") || !name.endsWith(".json")) {
            return StubServer.Response.json(404, "{}");
        }
        name = name.substring(0, name.length() - 5);
        String body;
        if (name.endsWith("_report")) {
            String envId = name.substring(0, name.length() - 7);
            body = new JSONObject().put("adkitGreyScale", Math.floorMod(envId.hashCode(), 2)).toString();
        } else {
            body = config(name, staging, "http://" + r.header("Host")).toString();
        }
        return StubServer.Response.json(200, body);
    }

    /** The numeric app id the server keeps for an env id. */
    public static String appId(String envId) {
        return String.valueOf(100000 + Math.floorMod(envId.hashCode(), 900000));
    }

    private static JSONObject config(String envId, boolean staging, String self) throws Exception {
        return new JSONObject()
                .put("metaInfo", new JSONObject().put("environment", staging ? "pre" : "prod"))
                .put("appInfo", new JSONObject().put("appId", appId(envId)).put("gameId", "game-" + envId))
                .put("packInfo", new JSONObject().put("packName", "pack-" + envId))
                .put("hostInfo", new JSONObject()
                        .put("sdkHostList", new JSONArray().put(self))
                        .put("h5HostUrl", self)
                        .put("accountCenterHost", self)
                        .put("plutoMallUrl", self)
                        .put("webCashierUrl", self + "/cashier"))
                .put("featureSwitch", new JSONObject().put("loginGoogle", 1).put("loginGooglePalyGamesServices", 1))
                .put("google", new JSONObject().put("clientId", envId + ".apps.example"));
    }
}
