/*
 * The account area's endpoints of the stand-in server, under /v2/api/sdk/account/. It keeps the
 * accounts it made: uid, token, the credentials bound to each (guest device, email with code or
 * password, phone, third-party ids), the Lilith pass id of accounts with an email or phone, and
 * the verification codes it sent. Answers use the v2 layout {"result":{"code","msg"},"data"}.
 * JSON requests must carry the sdk_signature that BaseEndpoints.signed checks.
 * - login: type 0 = the uid and token of an account (a token older than expireTokens() is
 *   renewed); 1 = the device's guest account (made on first use); 2 = email / phone (login_mode 1:
 *   by code, which registers a new address; else by password; a phone number comes Base64-encoded);
 *   others = a third-party id. With
 *   plat_* fields the second credential is bound too.
 * - bind: login with uid and token, then bind the plat_* credential; a credential of another
 *   account is refused with that account's ids.
 * - code/send, check, password/set|forget|change, user (form body: the account's details),
 *   third/twitter/request_token|access_token (the OAuth token exchange).
 * - /v2/api/sdk/compliance/client_log: agreement answers (client logs), kept for tests to read.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class AccountEndpoints {
    public static final int ERR_MISSING_FIELD = 11001;
    public static final int ERR_WRONG_CODE = 11101;
    public static final int ERR_NO_ACCOUNT = 11102;
    public static final int ERR_WRONG_PASSWORD = 11103;
    public static final int ERR_BOUND_ELSEWHERE = 11203;
    public static final int ERR_TOKEN_INVALID = 11404;
    public static final int ERR_UNAVAILABLE = 30990001;

    private static final String PREFIX = "/v2/api/sdk/account/";
    private static final SecureRandom random = new SecureRandom();
    private static final AtomicLong nextUid = new AtomicLong(100001);
    private static final Map<Long, Account> accounts = new HashMap<>();
    /** "type:auth_type:player id" -> uid. */
    private static final Map<String, Long> credentials = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, String> twitterSecrets = new HashMap<>();
    private static volatile long tokensIssuedBefore;
    private static volatile boolean down;
    private static final List<JSONObject> clientLogs = Collections.synchronizedList(new ArrayList<>());

    private static final class Account {
        final long uid = nextUid.getAndIncrement();
        String token = newToken();
        long issued = System.currentTimeMillis();
        int loginType;
        int authType;
        String name;
        String password;
        long lilithId;
        String lilithToken;
        final Map<String, JSONObject> bound = new LinkedHashMap<>();
    }

    private static final class Refusal extends Exception {
        final int code;
        final JSONObject data;

        Refusal(int code, String msg, JSONObject data) {
            super(msg);
            this.code = code;
            this.data = data;
        }
    }

    private AccountEndpoints() {
    }

    public static void register(StubServer s) {
        s.on(PREFIX, AccountEndpoints::handle);
        s.on("/v2/api/sdk/compliance/client_log", r -> {
            clientLogs.add(new JSONObject(r.text()));
            return ok(new JSONObject());
        });
    }

    /** Client logs received so far, oldest first. */
    public static List<JSONObject> clientLogs() {
        synchronized (clientLogs) {
            return new ArrayList<>(clientLogs);
        }
    }

    /** The last code sent to the account (email or phone), null when none. */
    public static synchronized String lastCode(String account) {
        return codes.get(account);
    }

    /** Tokens issued until now count as old: the next auto login with one gets a new token. */
    public static void expireTokens() {
        tokensIssuedBefore = System.currentTimeMillis() + 1;
    }

    /** While true the account server answers every request with ERR_UNAVAILABLE. */
    public static void setDown(boolean value) {
        down = value;
    }

    /** The uid a credential belongs to, 0 when none. */
    public static synchronized long uidOf(int type, int authType, String playerId) {
        Long uid = credentials.get(type + ":" + authType + ":" + playerId);
        return uid == null ? 0 : uid;
    }

    /** Whether the guest account made for the device (player id) has another credential bound. */
    public static synchronized boolean isDeviceBound(String playerId) {
        Account account = find("1:0:" + playerId);
        return account != null && account.bound.size() > 1;
    }

    private static synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        if (!"POST".equals(r.method)) {
            return StubServer.Response.json(405, "{}");
        }
        if (down) {
            return StubServer.Response.json(200, "{\"result\":{\"code\":" + ERR_UNAVAILABLE + ",\"msg\":\"unavailable\"}}");
        }
        String action = r.path.substring(PREFIX.length());
        try {
            if (action.equals("user")) {
                Map<String, String> form = r.form();
                return ok(details(auto(form.get("app_uid"), form.get("app_token")), false, false));
            }
            JSONObject in = new JSONObject(r.text());
            if (!BaseEndpoints.signed(in)) {
                throw new Refusal(BaseEndpoints.ERR_SIGNATURE, "bad signature", null);
            }
            switch (action) {
                case "login":
                    return ok(login(in, false));
                case "bind":
                    return ok(login(in, true));
                case "code/send":
                    String code = String.format("%06d", random.nextInt(1000000));
                    String to = need(in, "account");
                    codes.put("phone".equals(in.optString("code_type")) ? to.replace(" ", "").replace("-", "") : to, code);
                    return ok(new JSONObject());
                case "check":
                    Long uid = credentials.get("2:1:" + need(in, "account"));
                    return ok(new JSONObject().put("exists", uid != null)
                            .put("has_password", uid != null && accounts.get(uid).password != null));
                case "password/set":
                case "password/forget":
                    String email = need(in, "account");
                    checkCode(email, in.optString("code"));
                    Account account = find("2:1:" + email);
                    if (account == null && action.endsWith("forget")) {
                        throw new Refusal(ERR_NO_ACCOUNT, "no account", null);
                    }
                    if (account == null) {
                        account = create(2, 1, email, new JSONObject().put("email", email));
                    }
                    account.password = need(in, "pwd");
                    return ok(new JSONObject().put("app_uid", account.uid).put("app_token", account.token));
                case "password/change":
                    Account changed = byPassword(need(in, "account"), in.optString("old_pwd"));
                    changed.password = need(in, "new_pwd");
                    return ok(new JSONObject());
                case "third/twitter/request_token":
                    String token = newToken();
                    twitterSecrets.put(token, newToken());
                    return ok(new JSONObject().put("oauth_token", token).put("oauth_token_secret", twitterSecrets.get(token)));
                case "third/twitter/access_token":
                    String secret = twitterSecrets.remove(need(in, "oauth_token"));
                    if (secret == null || !secret.equals(in.optString("oauth_token_secret")) || in.optString("oauth_verifier").isEmpty()) {
                        throw new Refusal(ERR_TOKEN_INVALID, "oauth token unknown", null);
                    }
                    return ok(new JSONObject().put("user_id", "tw" + Math.floorMod(in.getString("oauth_verifier").hashCode(), 100000000))
                            .put("oauth_token", newToken()).put("oauth_token_secret", newToken()));
                default:
                    return StubServer.Response.json(404, "{}");
            }
        } catch (Refusal e) {
            JSONObject result = new JSONObject().put("code", e.code).put("msg", e.getMessage());
            JSONObject body = new JSONObject().put("result", result);
            if (e.data != null) {
                body.put("data", e.data);
            }
            return StubServer.Response.json(200, body.toString());
        }
    }

    private static JSONObject login(JSONObject in, boolean bind) throws Exception {
        int type = Integer.parseInt(need(in, "type"));
        int authType = Integer.parseInt(in.optString("auth_type", "0"));
        String playerId = player(type, authType, need(in, "player_id"));
        String pass = in.optString("pass");
        Account account;
        boolean created = false;
        if (type == 0) {
            account = auto(playerId, pass);
            if (account.issued < tokensIssuedBefore) {
                account.token = newToken();
                account.issued = System.currentTimeMillis();
            }
        } else if (bind) {
            throw new Refusal(ERR_TOKEN_INVALID, "bind needs the account's token", null);
        } else {
            String key = type + ":" + authType + ":" + playerId;
            account = find(key);
            if (type == 2 && !"1".equals(in.optString("login_mode"))) {
                account = byPassword(playerId, pass);
            } else if (type == 2) {
                checkCode(playerId, pass);
            } else if (type != 1 && pass.isEmpty()) {
                throw new Refusal(ERR_MISSING_FIELD, "pass missing", null);
            }
            if (account == null) {
                account = create(type, authType, playerId, info(type, playerId));
                created = true;
            }
            account.loginType = type;
            account.authType = authType;
        }
        if (in.has("plat_type")) {
            bindTo(account, in);
        } else if (bind) {
            throw new Refusal(ERR_MISSING_FIELD, "plat_type missing", null);
        }
        return details(account, true, created);
    }

    private static void bindTo(Account account, JSONObject in) throws Exception {
        int type = Integer.parseInt(need(in, "plat_type"));
        int authType = Integer.parseInt(in.optString("plat_auth_type", "0"));
        String playerId = player(type, authType, need(in, "plat_player_id"));
        String key = type + ":" + authType + ":" + playerId;
        Account owner = find(key);
        if (owner != null && owner != account) {
            throw new Refusal(ERR_BOUND_ELSEWHERE, "bound to another account", new JSONObject()
                    .put("app_uid", owner.uid).put("app_token", owner.token)
                    .put("lilith_id", owner.lilithId).put("lilith_token", owner.lilithToken));
        }
        if ("1".equals(in.optString("plat_login_mode"))) {
            checkCode(playerId, in.optString("plat_pass"));
        } else if (in.optString("plat_pass").isEmpty()) {
            throw new Refusal(ERR_MISSING_FIELD, "plat_pass missing", null);
        }
        addCredential(account, type, authType, playerId, info(type, playerId));
    }

    /** Whether the token is the account's current one (for other servers that take app_uid/app_token). */
    public static synchronized boolean tokenValid(String uid, String token) {
        try {
            auto(uid, token);
            return true;
        } catch (Refusal | NumberFormatException e) {
            return false;
        }
    }

    /** A phone number comes Base64-encoded (URL-safe); other ids as they are. */
    private static String player(int type, int authType, String playerId) {
        return type == 2 && authType == 0
                ? new String(Base64.getUrlDecoder().decode(playerId), StandardCharsets.UTF_8) : playerId;
    }

    private static Account auto(String uid, String token) throws Refusal {
        Account account = uid == null ? null : accounts.get(Long.parseLong(uid));
        if (account == null || !account.token.equals(token)) {
            throw new Refusal(ERR_TOKEN_INVALID, "token invalid", null);
        }
        return account;
    }

    private static Account byPassword(String email, String password) throws Refusal {
        Account account = find("2:1:" + email);
        if (account == null) {
            throw new Refusal(ERR_NO_ACCOUNT, "no account", null);
        }
        if (account.password == null || !account.password.equals(password)) {
            throw new Refusal(ERR_WRONG_PASSWORD, "wrong password", null);
        }
        return account;
    }

    private static void checkCode(String account, String code) throws Refusal {
        if (code == null || code.isEmpty() || !code.equals(codes.get(account))) {
            throw new Refusal(ERR_WRONG_CODE, "wrong code", null);
        }
        codes.remove(account);
    }

    private static Account find(String key) {
        Long uid = credentials.get(key);
        return uid == null ? null : accounts.get(uid);
    }

    private static Account create(int type, int authType, String playerId, JSONObject info) throws Exception {
        Account account = new Account();
        account.loginType = type;
        account.authType = authType;
        account.name = type == 1 ? "Guest" + account.uid : playerId;
        accounts.put(account.uid, account);
        addCredential(account, type, authType, playerId, info);
        return account;
    }

    private static void addCredential(Account account, int type, int authType, String playerId, JSONObject info) throws Exception {
        credentials.put(type + ":" + authType + ":" + playerId, account.uid);
        account.bound.put(type + ":" + authType, new JSONObject().put("type", type).put("auth_type", authType).put("info", info));
        if (type == 2 && account.lilithId == 0) {
            account.lilithId = 7000000000L + account.uid;
            account.lilithToken = newToken();
        }
    }

    private static JSONObject info(int type, String playerId) throws Exception {
        return new JSONObject().put(type == 2 ? "account" : "player_id", playerId);
    }

    private static JSONObject details(Account account, boolean withToken, boolean created) throws Exception {
        JSONObject out = new JSONObject().put("app_uid", account.uid).put("login_type", account.loginType)
                .put("auth_type", account.authType).put("name", account.name).put("is_new_reg", created)
                .put("lilith_id", account.lilithId).put("bound", new JSONArray(account.bound.values()));
        if (withToken) {
            out.put("app_token", account.token).put("lilith_token", account.lilithToken == null ? "" : account.lilithToken);
        }
        return out;
    }

    private static String need(JSONObject in, String key) throws Refusal {
        String value = in.optString(key);
        if (value.isEmpty()) {
            throw new Refusal(ERR_MISSING_FIELD, key + " missing", null);
        }
        return value;
    }

    private static String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static StubServer.Response ok(JSONObject data) throws Exception {
        return StubServer.Response.json(200, new JSONObject().put("result", new JSONObject().put("code", 0))
                .put("data", data).toString());
    }
}
