/*
 * A single shared instance runs the forum's background work. loadServerConfig fetches config
 * through ForumConfigLoader and stores the server URL, access type and game server in
 * SharedPreferences named after the forum main activity's class. It then starts a Timer that polls
 * the notifications endpoint every five minutes to show or hide the red point and broadcast the
 * unread count. quickLogin and reportOnlineTime read the same stored values and build the same
 * signed query. Almost everything starts from the weak reference set by setCurrentActivity, so
 * that must be called first; without a live activity, these methods return or retry and do nothing
 * else.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithforum.activities.LilithForumMainActivity;
import sh.lilith.lilithforum.common.network.IHttpCallback;
import sh.lilith.lilithforum.common.upload.ForumConfigLoader;
import sh.lilith.lilithforum.receivers.OutsideBroadcast;
import sh.lilith.lilithforum.utils.PermissionCheck;

/**
 * 论坛管理单例类
 */
public class ForumManager {

    /**
     * loadServerConfig writes all three keys, and the red-point, quick-login and online-time
     * requests read them back.
     */
    public static final String SP_KEY_SERVER_URL = "lilith_forum_sp_param_server_url";
    public static final String SP_KEY_ACCESS_TYPE = "lilith_forum_sp_param_access_type";
    public static final String SP_KEY_GAME_SERVER = "lilith_forum_sp_param_game_server";

    /**
     * Total retry budget for loadServerConfig: with the 1000 ms delay it spans about a minute. No
     * method here resets retryCount, so every call on the instance shares these 60 retries.
     */
    public static final int MAX_RETRY_COUNT = 60;
    public static final String LOG_TAG = "LilithForumInternal";

    /**
     * Static instance of Forum manager
     */
    public static final ForumManager INSTANCE = new ForumManager();

    public int retryCount = 0;
    /**
     * Null whenever no poll loop is running; startRefreshTimer replaces it, and stopRefreshTimer
     * cancels and clears it.
     */
    public Timer refreshTimer;

    /**
     * Built once and left set, so registerActionReceiver registers at most one receiver per
     * instance, however often it is called.
     */
    public BroadcastReceiver actionReceiver;

    /**
     * normalizeLocale checks these in list order and stops at the first entry that matches, so the
     * order decides the result.
     */
    public List<String> supportedLocales = new ArrayList<>();

    /**
     * Current Activity, for launch Activities
     */
    public WeakReference<Activity> currentActivityRef;
    public OrientationMode orientationMode = OrientationMode.PORTRAIT;

    // Store all tracked activities so they can be finished together
    public List<WeakReference<Activity>> activityRefs = new ArrayList<>();

    public LLFCallback callback;

    /**
     * Constructor
     */
    public ForumManager() {
        supportedLocales.add("ar");
        supportedLocales.add("de");
        supportedLocales.add("en");
        supportedLocales.add("es");
        supportedLocales.add("fr");
        supportedLocales.add("in");
        supportedLocales.add("it");
        supportedLocales.add("ja");
        supportedLocales.add("ko");
        supportedLocales.add("pl");
        supportedLocales.add("pt");
        supportedLocales.add("ru");
        supportedLocales.add("th");
        supportedLocales.add("tr");
        supportedLocales.add("vi");
        supportedLocales.add("zh_CN");
        supportedLocales.add("zh_TW");
    }

    /**
     * Get the static instance
     *
     * @return Forum Static Instance
     */
    public static ForumManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs on the Timer's background thread. With no live activity this tick is skipped, but the
     * timer keeps firing.
     */
    private void refreshRedPointStatusFromServer() {
        Log.d(LOG_TAG, "refreshRedPointStatusFromServer");
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences(LilithForumMainActivity.class.getName(), Context.MODE_PRIVATE);
        String url = sp.getString(SP_KEY_SERVER_URL, null);
        String accessType = sp.getString(SP_KEY_ACCESS_TYPE, "");
        String gameServer = sp.getString(SP_KEY_GAME_SERVER, "");
        long timestamp = System.currentTimeMillis() / 1000;
        long roleId = ForumSession.getInstance().roleId;
        String params = "access_type=" + accessType + "&game_server=" + gameServer + "&role_id=" + roleId + "&timestamp=" + timestamp;
        String key = "YOUR_SIGN_SALT";
        // The signature covers the query string with the key appended directly after it and is
        // then added as the last signed field. locale is appended afterwards, so it is not
        // covered.
        String signature = SignUtil.sign(params + key);
        params += "&signature=" + signature;
        String realLocale = normalizeLocale(ForumSession.getInstance().locale);
        params += "&locale=" + realLocale;
        Log.d(LOG_TAG, "refreshRedPointStatusFromServer params = " + params);
        HttpRequest request = HttpRequest.create(url + "/api/v1/public/notifications", params, new IHttpCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    // A null or empty response is ignored: nothing is broadcast, and the red point
                    // and timer stay as they are.
                    if (result != null && !result.isEmpty()) {
                        Log.d(LOG_TAG, "refreshRedPointStatusFromServer result = " + result);
                        JSONObject json = new JSONObject(result);
                        // optInt yields 0 when count is missing, which hides the red point below.
                        int count = json.optInt("count");
                        // 发送消息
                        Context context = ForumManager.getInstance().getAppContext();
                        if (context != null) {
                            String broadcastActionId = context.getPackageName() + ".lilithforum.redpoint";
                            Intent intent = new Intent(broadcastActionId);
                            intent.putExtra("count", count);
                            intent.setPackage(context.getPackageName());
                            // setPackage limits the broadcast to this app. The count goes out on
                            // every poll, zero included.
                            context.sendBroadcast(intent);
                        }
                        if (count > 0) {
                            RedPointManager.getInstance().showRedPoint();
                            // Once unread items exist, polling stops. It restarts only through
                            // startRefreshTimer, which a saved config and a successful quickLogin
                            // both call.
                            stopRefreshTimer();
                        } else {
                            RedPointManager.getInstance().hideRedPoint();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        request.get();
    }

    public void setCurrentActivity(Activity activity) {
        // A weak reference, so the manager does not keep the activity alive; once it is collected,
        // getCurrentActivity returns null.
        currentActivityRef = new WeakReference<>(activity);
    }

    public OrientationMode getOrientationMode() {
        return orientationMode;
    }

    public void loadServerConfig() {
        Log.d(LOG_TAG, "loadServerUrl " + ForumSession.getInstance().configKey);
        ForumConfigLoader.load(ForumSession.getInstance().configKey, new ForumConfigLoader.Callback() {
            @Override
            public void onFinished(JSONObject json) {
                Log.d(LOG_TAG, "loadServerConfig finished " + json);
                // A null result and a missing activity both fall through to the retry path below.
                // The config is saved only when an activity is available.
                if (json != null) {
                    Log.d(LilithForumMainActivity.class.getName(), json.toString());

                    String url = json.optString("url");
                    String accessType = json.optString("access_type", "");
                    String gameServer = json.optString("game_server", "");

                    Activity activity = getCurrentActivity();
                    if (activity != null) {
                        // apply writes to disk in the background but updates the in-memory values
                        // at once, so the timer's first tick, at delay 0, already reads the new
                        // URL.
                        activity.getSharedPreferences(LilithForumMainActivity.class.getName(), Context.MODE_PRIVATE).edit()
                                .putString(SP_KEY_SERVER_URL, url)
                                .putString(SP_KEY_ACCESS_TYPE, accessType)
                                .putString(SP_KEY_GAME_SERVER, gameServer)
                                .apply();
                        startRefreshTimer();
                        return;
                    }
                }

                Log.d(LOG_TAG, "start retry");
                // Post-increment: retryCount values 0 through 59 schedule a retry, so the 61st
                // failure is the first that stops.
                if (retryCount++ < MAX_RETRY_COUNT) {
                    // The retry is posted to the main looper one second later.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadServerConfig();
                        }
                    }, 1000);
                }
            }
        });
    }

    public void quickLogin() {
        // Any exception while building or sending the request is swallowed by the outer catch, so
        // a failed quick login is silent.
        try {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                SharedPreferences sp = activity.getSharedPreferences(LilithForumMainActivity.class.getName(), Context.MODE_PRIVATE);
                String url = sp.getString(SP_KEY_SERVER_URL, null);
                String accessType = sp.getString(SP_KEY_ACCESS_TYPE, "");
                String gameServer = sp.getString(SP_KEY_GAME_SERVER, "");
                long roleId = ForumSession.getInstance().roleId;
                long timestamp = System.currentTimeMillis() / 1000;

                String params = "access_type=" + accessType + "&game_server=" + gameServer + "&role_id=" + roleId + "&timestamp=" + timestamp;
                String key = "YOUR_SIGN_SALT";
                String signature = SignUtil.sign(params + key);
                params += "&signature=" + signature;

                HttpRequest request = HttpRequest.create(url + "/api/v1/public/quick_login", params, new IHttpCallback() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // getBoolean throws JSONException when success is missing; the catch
                            // below handles it, and no timer is started.
                            boolean success = json.getBoolean("success");
                            if (success) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ForumManager.getInstance().startRefreshTimer();
                                    }
                                }, 2000);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                request.get();
            }

        } catch (Exception ignored) {
        }
    }

    public void registerActionReceiver() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            if (actionReceiver == null) {
                actionReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Intents without a type extra read as -1 and fall to the ignored default
                        // branch. Only 1000 opens the page named by the url extra.
                        int type = intent.getIntExtra("type", -1);
                        switch (type) {
                            case 1000:
                                String pageUrl = intent.getStringExtra("url");
                                LilithForum.show(pageUrl, null, null);
                                break;
                            default:
                                break;
                        }
                    }
                };

                // On API 33 and later, RECEIVER_NOT_EXPORTED keeps other apps from delivering this
                // action; below that, the app's signature permission does. The receiver is tied to
                // the application context, not the activity, so it outlives the game screen.
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.getApplicationContext().registerReceiver(actionReceiver, new IntentFilter(activity.getPackageName() + ".lilithforum.action"), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.getApplicationContext().registerReceiver(actionReceiver, new IntentFilter(activity.getPackageName() + ".lilithforum.action"), activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
            }

        }
    }

    public void bindActivity() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            ForumSession.getInstance().bindActivity(activity);
        }
    }

    public void openForum() {
        openForumPage(null, null);
    }

    public void startRefreshTimer() {
        // Cancelling any existing timer first keeps a single poll loop. The first poll runs at
        // once, then every 5 * 60 * 1000 = 300000 ms.
        if (refreshTimer != null) {
            stopRefreshTimer();
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshRedPointStatusFromServer();
            }
        }, 0, 5 * 60 * 1000);
    }

    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            // A cancelled Timer cannot be scheduled again, which is why the field is cleared and
            // startRefreshTimer always creates a new one.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public void trackActivity(Activity activity) {
        // No duplicate check: tracking the same activity twice adds two entries, and
        // removeActivity removes only one.
        activityRefs.add(new WeakReference<>(activity));
    }

    public Context getAppContext() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            return activity.getApplicationContext();
        }
        return null;
    }

    /**
     * Get current activity
     *
     * @return current activity
     */
    public Activity getCurrentActivity() {
        if (currentActivityRef != null) {
            return currentActivityRef.get();
        }
        return null;
    }

    public void finishAllActivities() {
        // Iterates a copy, so changes to activityRefs during the loop do not disturb it. Collected
        // or already-finishing entries are skipped, and none are removed here.
        List<WeakReference<Activity>> tempList = new ArrayList<>(activityRefs);
        for (WeakReference<Activity> activityRef : tempList) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    public void removeActivity(Activity activity) {
        List<WeakReference<Activity>> tempList = new ArrayList<>(activityRefs);
        for (WeakReference<Activity> activityRef : tempList) {
            if (activityRef != null) {
                Activity a = activityRef.get();
                // Compared by identity; only the first match is removed, and entries whose
                // activity was collected stay in the list.
                if (a == activity) {
                    activityRefs.remove(activityRef);
                    break;
                }
            }
        }
    }

    /**
     * Forum论坛
     */
    public void openForumPage(String pageUrl, String extInfo) {
        try {
            // The red point is hidden and polling stopped before the activity check, so both
            // happen even when no screen can be launched.
            RedPointManager.getInstance().hideRedPoint();
            stopRefreshTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Activity activity = getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, LilithForumMainActivity.class);
            intent.putExtra("app_id", ForumSession.getInstance().appId);
            intent.putExtra("app_uid", ForumSession.getInstance().appUid);
            intent.putExtra("app_token", ForumSession.getInstance().appToken);
            // role_id goes as a String built from the long, for example 42 becomes "42".
            intent.putExtra("role_id", "" + ForumSession.getInstance().roleId);
            intent.putExtra("locale", ForumSession.getInstance().locale);
            if (pageUrl != null) {
                intent.putExtra("page_url", pageUrl);
            }
            // TextUtils.isEmpty treats null and "" alike, so an empty extInfo adds nothing,
            // whereas pageUrl is added whenever it is non-null, even if empty.
            if (!TextUtils.isEmpty(extInfo)) {
                intent.putExtra("ext_info", extInfo);
            }
            activity.startActivity(intent);
        }
    }

    public void reportOnlineTime(JSONObject json) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences(LilithForumMainActivity.class.getName(), Context.MODE_PRIVATE);
        String url = sp.getString(SP_KEY_SERVER_URL, null);
        String accessType = sp.getString(SP_KEY_ACCESS_TYPE, "");
        String gameServer = sp.getString(SP_KEY_GAME_SERVER, "");
        long roleId = ForumSession.getInstance().roleId;
        long timestamp = System.currentTimeMillis() / 1000;
        String params = "access_type=" + accessType + "&game_server=" + gameServer + "&role_id=" + roleId + "&timestamp=" + timestamp;
        String key = "YOUR_SIGN_SALT";
        String signature = SignUtil.sign(params + key);
        // A null argument gets a fresh object. Otherwise the caller's JSONObject is changed in
        // place, and any of its keys named like the five signed fields are overwritten.
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put("access_type", accessType);
            json.put("game_server", gameServer);
            json.put("role_id", roleId);
            json.put("timestamp", timestamp);
            json.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is the request data, sent with post() unlike the get() calls above; the
        // response is only logged.
        HttpRequest request = HttpRequest.create(url + "/api/v1/public/oss_logs", json.toString(), new IHttpCallback() {
            @Override
            public void onResponse(String result) {
                Log.d("report online time:", result);
            }
        });
        request.post();
    }

    /**
     * Traced examples: "en_US" has no exact match but its first part "en" matches, giving "en".
     * "zh_TW" passes "zh_CN" and matches exactly. "zh_HK" matches nothing and is returned
     * unchanged. null or "" gives "".
     */
    private String normalizeLocale(String locale) {
        String lang = locale;
        if (!TextUtils.isEmpty(locale)) {
            for (String l : supportedLocales) {
                if (l.equals(locale)) {
                    lang = locale;
                    break;
                }
                String[] parts = locale.split("_");
                if (parts.length > 0) {
                    String firstPart = parts[0];
                    if (l.equals(firstPart)) {
                        lang = firstPart;
                        break;
                    }
                }
            }
        } else {
            lang = "";
        }
        return lang;
    }

    /** The choosers' permission requests; PermissionCheck gets the screen's answers. */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, PermissionCheck.Callback callback) {
        PermissionCheck.getInstance().requestPermissions(activity, requestCode, permissions, callback);
    }

    public void setCallback(LLFCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing when no callback is set; otherwise the callback runs on the calling thread.
     */
    public void invokeCallback(int code, String msg) {
        if (this.callback != null) {
            this.callback.callback(code, msg);
        }
    }

    public void setOrientationMode(OrientationMode orientationMode) {
        this.orientationMode = orientationMode;
    }

    /**
     * Uses the passed context rather than the current activity, so it works without
     * setCurrentActivity. setPackage keeps the type 10000 broadcast inside this app.
     */
    public void notifyLoginResult(Context context, boolean success) {
        // 发送消息
        String broadcastActionId = context.getPackageName() + ".lilith.outside";
        Intent innerIntent = new Intent(broadcastActionId);
        innerIntent.putExtra("type", OutsideBroadcast.TYPE_BIND_RESULT);
        innerIntent.putExtra("success", success);
        innerIntent.setPackage(context.getPackageName());
        context.sendBroadcast(innerIntent);
    }
}
