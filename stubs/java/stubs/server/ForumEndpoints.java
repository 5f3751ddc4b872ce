/*
 * The forum area's endpoints of the stand-in server (forum config service and forum server):
 * - GET /api/v1/forum_config?config_key=K: the forum's server config, computed from the key; the
 *   forum URL is /forum/K on this server itself (the Host it was reached at).
 * - Under /forum/K: GET api/v1/public/notifications, GET api/v1/public/quick_login, POST api/v1/public/oss_logs:
 *   signed requests (MD5 of "access_type=..&game_server=..&role_id=..&timestamp=.." + the sign salt);
 *   a bad signature gets 401. notifications answers the role's unread count (setUnread), quick_login
 *   records the role as logged in, oss_logs keeps the reports.
 * - POST /forum/.../upload: a multipart image upload, kept; error_code 0 when a file part came.
 * - GET /forum/images/<w>x<h>.png: a PNG of that size (for the page's save-image).
 * - The customer-service (PSP) server under /psp/api/v1: POST user (the player of an app), GET
 *   red_point?app_id&uid (the player's unread count, setPspUnread),
 *   POST log/status (offline-log upload reports, kept).
 */
package stubs.server;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class ForumEndpoints {
    public static final String SIGN_SALT = "YOUR_SIGN_SALT";
    private static final Map<String, Integer> unread = new ConcurrentHashMap<>();
    private static final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    private static final List<JSONObject> onlineReports = Collections.synchronizedList(new ArrayList<>());
    private static final List<StubServer.Request> uploads = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> pspPlayers = new ConcurrentHashMap<>();
    private static final Map<String, Integer> pspUnread = new ConcurrentHashMap<>();
    private static final List<JSONObject> pspLogReports = Collections.synchronizedList(new ArrayList<>());

    private ForumEndpoints() {
    }

    public static void register(StubServer s) {
        s.on("/api/v1/forum_config", r -> {
            String key = r.query.get("config_key");
            if (key == null || key.isEmpty() || "null".equals(key)) {
                return StubServer.Response.json(400, "{\"error\":\"config_key\"}");
            }
            return StubServer.Response.json(200, new JSONObject()
                    .put("url", "http://" + r.header("Host") + "/forum/" + key)
                    .put("access_type", "game")
                    .put("game_server", "gs" + Math.floorMod(key.hashCode(), 100)).toString());
        });
        s.on("/forum/", ForumEndpoints::forum);
        s.on("/psp/api/v1/", ForumEndpoints::psp);
        s.on("/forum/images/", r -> {
            String[] size = r.path.substring("/forum/images/".length()).replace(".png", "").split("x");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB), "png", png);
            return new StubServer.Response(200, "image/png", png.toByteArray());
        });
    }

    private static StubServer.Response forum(StubServer.Request r) throws Exception {
        if (r.path.endsWith("/api/v1/public/notifications")) {
            return !signed(r.query) ? denied()
                    : StubServer.Response.json(200, new JSONObject().put("count", unread.getOrDefault(r.query.get("role_id"), 0)).toString());
        }
        if (r.path.endsWith("/api/v1/public/quick_login")) {
            if (!signed(r.query)) {
                return denied();
            }
            loggedIn.add(r.query.get("role_id"));
            return StubServer.Response.json(200, "{\"success\":true}");
        }
        if (r.path.endsWith("/api/v1/public/oss_logs")) {
            JSONObject body = new JSONObject(r.text());
            Map<String, String> fields = new HashMap<>();
            for (String k : new String[]{"access_type", "game_server", "role_id", "timestamp", "signature"}) {
                fields.put(k, body.optString(k));
            }
            if (!"POST".equals(r.method) || !signed(fields)) {
                return denied();
            }
            onlineReports.add(body);
            return StubServer.Response.json(200, "{\"code\":0}");
        }
        if (r.path.endsWith("/upload") && "POST".equals(r.method)) {
            uploads.add(r);
            boolean file = r.text().contains("name=\"file\"");
            return StubServer.Response.json(200, new JSONObject().put("error_code", file ? 0 : 1).toString());
        }
        return null;
    }

    private static StubServer.Response psp(StubServer.Request r) throws Exception {
        String call = r.path.substring("/psp/api/v1/".length());
        if ("red_point".equals(call)) {
            String player = r.query.get("app_id") + "/" + r.query.get("uid");
            return StubServer.Response.json(200, new JSONObject().put("count", pspUnread.getOrDefault(player, 0)).toString());
        }
        JSONObject body = new JSONObject(r.text());
        if ("user".equals(call)) {
            pspPlayers.put(body.getString("app_id") + "/" + body.getString("uid"), body.getString("token"));
        } else if ("log/status".equals(call)) {
            pspLogReports.add(body);
        } else {
            return null;
        }
        return StubServer.Response.json(200, "{\"code\":0}");
    }

    /** The token the PSP server holds for a player of an app, null when never sent. */
    public static String pspToken(String appId, String uid) {
        return pspPlayers.get(appId + "/" + uid);
    }

    public static void setPspUnread(String appId, String uid, int count) {
        pspUnread.put(appId + "/" + uid, count);
    }

    public static List<JSONObject> pspLogReports() {
        synchronized (pspLogReports) {
            return new ArrayList<>(pspLogReports);
        }
    }

    public static void setUnread(long roleId, int count) {
        unread.put(String.valueOf(roleId), count);
    }

    public static boolean isLoggedIn(long roleId) {
        return loggedIn.contains(String.valueOf(roleId));
    }

    public static List<JSONObject> onlineReports() {
        synchronized (onlineReports) {
            return new ArrayList<>(onlineReports);
        }
    }

    public static List<StubServer.Request> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    private static boolean signed(Map<String, String> q) throws Exception {
        String text = "access_type=" + q.get("access_type") + "&game_server=" + q.get("game_server")
                + "&role_id=" + q.get("role_id") + "&timestamp=" + q.get("timestamp") + SIGN_SALT;
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(q.get("signature"));
    }

    private static StubServer.Response denied() {
        return StubServer.Response.json(401, "{\"error\":\"signature\"}");
    }
}
