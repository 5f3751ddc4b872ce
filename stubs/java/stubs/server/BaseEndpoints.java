/*
 * The base area's endpoints of the stand-in server, and the Play store stand-in:
 * - /api/park/sdk/sls/token: the log service's upload token for a signed request.
 * - /api/park/sdk/device/is_binded: whether the device's guest account has another sign-in bound
 *   (AccountEndpoints keeps the accounts); signed the way SignSourceBuilder builds the text.
 * - /api/park/sdk/pay/google/deliver: grants a Play purchase to the game's order once; the
 *   purchase must be one the store stand-in sold for that product and order.
 * - the web mall ("Pluto"): /api/pay/product_info (the price ladder of the products the mall sells,
 *   putMallProduct) and /api/pay/webview (a cashier token for a logged-in player's product).
 * The SDK answers use the v2 layout {"result":{"code","msg"},"data"}, the mall {"code","msg","data"}.
 * register() also installs stubs.store.PlayStore as the Play store (setting "sdk.store").
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BaseEndpoints {
    public static final int ERR_MISSING_FIELD = 40001;
    public static final int ERR_SIGNATURE = 40003;
    public static final int ERR_PURCHASE = 40010;
    private static final Map<String, JSONObject> MALL = new ConcurrentHashMap<>();
    /** purchase token -> order id it was granted to. */
    private static final Map<String, String> DELIVERED = new ConcurrentHashMap<>();

    private BaseEndpoints() {
    }

    public static void register(StubServer s) {
        System.setProperty("sdk.store", "stubs.store.PlayStore");
        s.on("/api/park/sdk/sls/token", BaseEndpoints::slsToken);
        s.on("/api/park/sdk/pay/google/deliver", BaseEndpoints::deliver);
        s.on("/api/park/sdk/device/is_binded", BaseEndpoints::deviceBound);
        s.on("/api/pay/product_info", BaseEndpoints::productInfo);
        s.on("/api/pay/webview", BaseEndpoints::webview);
    }

    /** Puts a product on sale in the web mall. */
    public static void putMallProduct(String productId, String price, String currency) throws Exception {
        MALL.put(productId, new JSONObject().put("product_id", productId).put("price", price).put("currency", currency));
    }

    /** The purchases granted so far: purchase token -> order id. */
    public static Map<String, String> delivered() {
        return Collections.unmodifiableMap(DELIVERED);
    }

    private static StubServer.Response v2(int code, String msg, JSONObject data) throws Exception {
        JSONObject body = new JSONObject().put("result", new JSONObject().put("code", code).put("msg", msg));
        if (data != null) {
            body.put("data", data);
        }
        return StubServer.Response.json(200, body.toString());
    }

    private static StubServer.Response mall(int code, String msg, JSONObject data) throws Exception {
        JSONObject body = new JSONObject().put("code", code).put("msg", msg);
        if (data != null) {
            body.put("data", data);
        }
        return StubServer.Response.json(200, body.toString());
    }

    /** True when sdk_signature is the HMAC-SHA256 (hex, keyed by app_id) of the other fields' JSON. */
    static boolean signed(JSONObject params) throws Exception {
        Map<String, Object> fields = new TreeMap<>();
        for (java.util.Iterator<String> it = params.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("sdk_signature")) {
                fields.put(k, params.get(k));
            }
        }
        return hmac(params, new JSONObject(fields).toString());
    }

    private static boolean hmac(JSONObject params, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(params.optString("app_id").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return !params.optString("app_id").isEmpty() && hex.toString().equals(params.optString("sdk_signature"));
    }

    /**
     * The non-empty fields in key order, then sdk_timestamp as a number and is_prod; this server
     * stands in for both environments, so either is_prod is taken.
     */
    private static boolean signedSource(JSONObject params) throws Exception {
        Map<String, Object> fields = new TreeMap<>();
        for (java.util.Iterator<String> it = params.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("sdk_signature") && !k.equals("sdk_timestamp") && !params.optString(k).trim().isEmpty()) {
                fields.put(k, params.get(k));
            }
        }
        for (boolean prod : new boolean[]{true, false}) {
            JSONObject source = new JSONObject(fields).put("sdk_timestamp", Long.parseLong(params.getString("sdk_timestamp")));
            if (hmac(params, source.put("is_prod", prod).toString())) {
                return true;
            }
        }
        return false;
    }

    private static String missing(JSONObject params, String... names) {
        for (String n : names) {
            if (params.optString(n).isEmpty()) {
                return n;
            }
        }
        return null;
    }

    private static StubServer.Response slsToken(StubServer.Request r) throws Exception {
        JSONObject p = new JSONObject(r.text());
        String m = missing(p, "app_id", "install_id", "refresh_type");
        if (m != null) {
            return v2(ERR_MISSING_FIELD, "missing " + m, null);
        }
        if (!signed(p)) {
            return v2(ERR_SIGNATURE, "bad signature", null);
        }
        return v2(0, "", new JSONObject().put("access_key_id", "sls-" + p.getString("install_id"))
                .put("security_token", UUID.randomUUID().toString())
                .put("expiration", System.currentTimeMillis() / 1000 + 3600));
    }

    private static StubServer.Response deviceBound(StubServer.Request r) throws Exception {
        JSONObject p = new JSONObject(r.text());
        String m = missing(p, "app_id", "player_id", "sdk_timestamp");
        if (m != null) {
            return v2(ERR_MISSING_FIELD, "missing " + m, new JSONObject());
        }
        if (!signedSource(p)) {
            return v2(ERR_SIGNATURE, "bad signature", new JSONObject());
        }
        return v2(0, "", new JSONObject().put("is_binded", AccountEndpoints.isDeviceBound(p.getString("player_id"))));
    }

    private static StubServer.Response deliver(StubServer.Request r) throws Exception {
        JSONObject p = new JSONObject(r.text());
        String m = missing(p, "order_id", "product_id", "purchase_token", "purchase_data");
        if (m != null) {
            return v2(ERR_MISSING_FIELD, "missing " + m, null);
        }
        if (!signed(p)) {
            return v2(ERR_SIGNATURE, "bad signature", null);
        }
        JSONObject purchase = new JSONObject(p.getString("purchase_data"));
        String token = p.getString("purchase_token");
        boolean matches = "store-signature".equals(p.optString("purchase_signature"))
                && token.equals(purchase.optString("purchaseToken"))
                && p.getString("product_id").equals(purchase.optString("productId"))
                && p.getString("order_id").equals(purchase.optString("obfuscatedProfileId"))
                && purchase.optInt("purchaseState", -1) == 0;
        String granted = DELIVERED.putIfAbsent(token, p.getString("order_id"));
        if (!matches || (granted != null && !granted.equals(p.getString("order_id")))) {
            return v2(ERR_PURCHASE, "purchase not valid for this order", null);
        }
        return v2(0, "", new JSONObject().put("order_id", p.getString("order_id")).put("delivered", true));
    }

    private static StubServer.Response productInfo(StubServer.Request r) throws Exception {
        JSONObject p = new JSONObject(r.text());
        String m = missing(p, "product_ids", "app_id", "env_id");
        if (m != null) {
            return mall(ERR_MISSING_FIELD, "missing " + m, null);
        }
        JSONArray products = new JSONArray();
        List<String> unknown = new ArrayList<>();
        for (String id : p.getString("product_ids").split(";")) {
            JSONObject product = MALL.get(id);
            if (product != null) {
                products.put(product);
            } else {
                unknown.add(id);
            }
        }
        return mall(0, "", new JSONObject().put("region", p.optString("region")).put("products", products)
                .put("invalid_ids", new JSONArray(unknown)));
    }

    private static StubServer.Response webview(StubServer.Request r) throws Exception {
        JSONObject p = new JSONObject(r.text());
        String m = missing(p, "app_id", "env_id", "app_uid", "app_token", "product_id", "device_id");
        if (m != null) {
            return mall(ERR_MISSING_FIELD, "missing " + m, null);
        }
        if (!MALL.containsKey(p.getString("product_id"))) {
            return mall(ERR_PURCHASE, "product not on sale", null);
        }
        return mall(0, "", new JSONObject().put("token", UUID.randomUUID().toString()));
    }
}
