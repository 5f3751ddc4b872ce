/*
 * Stand-in for the gamekit servers: the FAU upload service (upload_url on the SDK host, the multipart
 * CDN upload it hands out and the CDN that serves what was uploaded), the custom key-value record
 * store and the LAB parameter service. State (upload slots, stored files, records) lives here.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GamekitEndpoints {
    private static final Map<String, Map<String, String>> SLOTS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, String> RECORDS = new ConcurrentHashMap<>();
    private static final Map<String, String> LAB_SECRETS = new HashMap<>();

    static {
        LAB_SECRETS.put("YOUR_DEBUG_ACCESS_KEY", "YOUR_DEBUG_ACCESS_SECRET");
        LAB_SECRETS.put("YOUR_RELEASE_ACCESS_KEY", "YOUR_RELEASE_ACCESS_SECRET");
    }

    private GamekitEndpoints() {
    }

    public static void register(StubServer s) {
        s.on("/fau/v1/upload_url", r -> uploadUrl(s, r));
        s.on("/fau/cdn/upload", GamekitEndpoints::cdnUpload);
        s.on("/fau/cdn/", r -> cdnFile(r, "/fau/cdn/"));
        s.on("/fau/cdn-backup/", r -> cdnFile(r, "/fau/cdn-backup/"));
        s.on("/api/park/sdk/kvserver/user/customkv", GamekitEndpoints::customKv);
        s.on("/api/park/sdk/lab/", GamekitEndpoints::lab);
    }

    /** The bytes uploaded under a CDN address the upload service handed out, or null. */
    public static byte[] uploaded(String cdnUrl) {
        int at = cdnUrl.indexOf("/fau/cdn/");
        return at < 0 ? null : FILES.get(cdnUrl.substring(at + "/fau/cdn/".length()));
    }

    private static StubServer.Response uploadUrl(StubServer s, StubServer.Request r) throws Exception {
        for (String p : new String[]{"env", "production", "uid", "file", "region", "sdk_type"}) {
            String v = r.query.get(p);
            if (v == null || v.isEmpty()) {
                return StubServer.Response.json(200, "{\"code\":40001,\"msg\":\"missing " + p + "\"}");
            }
        }
        if (!r.query.get("uid").matches("-?\\d+")) {
            return StubServer.Response.json(200, "{\"code\":40002,\"msg\":\"bad uid\"}");
        }
        String key = r.query.get("region") + "/" + r.query.get("sdk_type") + "/" + r.query.get("file");
        String policy = UUID.randomUUID().toString();
        Map<String, String> fields = new HashMap<>();
        fields.put("key", key);
        fields.put("policy", policy);
        if (r.query.containsKey("cache_control")) {
            fields.put("Cache-Control", r.query.get("cache_control"));
        }
        JSONObject data = new JSONObject();
        data.put("url", s.url() + "/fau/cdn/upload");
        data.put("fields", new JSONObject(fields).put("x-uid", Long.parseLong(r.query.get("uid"))));
        fields.put("x-uid", r.query.get("uid"));
        SLOTS.put(policy, fields);
        data.put("cdn", s.url() + "/fau/cdn/" + key);
        data.put("backup_cdn", new JSONArray().put(s.url() + "/fau/cdn-backup/" + key));
        return StubServer.Response.json(200, new JSONObject().put("code", 0).put("data", data).toString());
    }

    /** Takes the multipart POST when its fields match the slot upload_url handed out; keeps the file. */
    private static StubServer.Response cdnUpload(StubServer.Request r) throws Exception {
        Map<String, byte[]> parts = multipart(r);
        byte[] policy = parts.get("policy");
        Map<String, String> slot = policy == null ? null : SLOTS.get(new String(policy, StandardCharsets.UTF_8));
        if (slot == null) {
            return new StubServer.Response(403, "text/plain", "unknown policy".getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> f : slot.entrySet()) {
            byte[] v = parts.get(f.getKey());
            if (v == null || !f.getValue().equals(new String(v, StandardCharsets.UTF_8))) {
                return new StubServer.Response(403, "text/plain", ("field " + f.getKey()).getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] file = parts.get("file");
        if (file == null) {
            return new StubServer.Response(400, "text/plain", "no file".getBytes(StandardCharsets.UTF_8));
        }
        SLOTS.remove(slot.get("policy"));
        FILES.put(slot.get("key"), file);
        return new StubServer.Response(204, "text/plain", new byte[0]);
    }

    private static StubServer.Response cdnFile(StubServer.Request r, String prefix) throws Exception {
        byte[] file = FILES.get(r.path.substring(prefix.length()));
        return file == null ? StubServer.Response.json(404, "{}")
                : new StubServer.Response(200, "application/octet-stream", file);
    }

    /** Name -> content of each part of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(StubServer.Request r) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + type.substring(b + 9).replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** One record per app, user and key: POST stores (an empty value deletes), GET reads. */
    private static StubServer.Response customKv(StubServer.Request r) throws Exception {
        Map<String, String> p = new HashMap<>(r.query);
        if ("POST".equals(r.method)) {
            JSONObject body = new JSONObject(r.text());
            for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, String.valueOf(body.get(k)));
            }
        }
        String uid = p.get("app_uid");
        if (!AccountEndpoints.tokenValid(uid, p.get("app_token"))) {
            return v2(AccountEndpoints.ERR_TOKEN_INVALID, "token invalid", null);
        }
        if (p.get("key") == null || p.get("key").isEmpty()) {
            return v2(10012, "key required", null);
        }
        String id = p.get("app_id") + "/" + uid + "/" + p.get("key");
        JSONObject data = new JSONObject().put("key", p.get("key"));
        if ("POST".equals(r.method)) {
            String value = p.get("value");
            if (value == null || value.isEmpty()) {
                RECORDS.remove(id);
            } else {
                RECORDS.put(id, value);
            }
        }
        return v2(0, null, data.put("value", RECORDS.getOrDefault(id, "")));
    }

    /** Checks the request signature with the access key's secret and assigns the caller a group by its attributes. */
    private static StubServer.Response lab(StubServer.Request r) throws Exception {
        JSONObject body = new JSONObject(r.text());
        String ak = r.query.get("access_key");
        String secret = ak == null ? null : LAB_SECRETS.get(ak);
        String apikey = body.optString("apikey");
        String attributes = body.optString("attributes");
        String paramKey = body.optString("param_key");
        if (secret == null) {
            return v2(40301, "unknown access key", null);
        }
        String sign = md5("access_key=" + ak + "apikey=" + apikey + "attributes=" + attributes
                + "param_key=" + paramKey + secret);
        if (!sign.equals(r.query.get("signature")) || !sign.equals(body.optString("sign"))) {
            return v2(40302, "signature mismatch", null);
        }
        String group = Character.digit(md5(apikey + attributes).charAt(0), 16) % 2 == 0 ? "A" : "B";
        return v2(0, null, new JSONObject().put("apikey", apikey).put("param_key", paramKey).put("group", group));
    }

    private static StubServer.Response v2(int code, String msg, JSONObject data) throws Exception {
        JSONObject result = new JSONObject().put("code", code);
        if (msg != null) {
            result.put("msg", msg);
        }
        JSONObject root = new JSONObject().put("result", result);
        if (data != null) {
            root.put("data", data);
        }
        return StubServer.Response.json(200, root.toString());
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
