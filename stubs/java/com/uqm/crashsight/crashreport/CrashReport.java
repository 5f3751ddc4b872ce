/*
 * Stand-in for the CrashSight crash-report SDK (com.uqm.crashsight, not served by any registry):
 * the members sdk.CrashReporter calls. After initCrashReport it reports uncaught exceptions (then
 * hands them on to the previous handler) and postCatchedException's throwables as JSON records,
 * POSTed to the server URL (through HostOverride.rewrite), with the strategy's channel, version and
 * package, the user id, the user data and the handle callback's extras.
 */
package com.uqm.crashsight.crashreport;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.galnotra.sdk.httpkit.HostOverride;

import org.json.JSONObject;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CrashReport {
    private static final String TAG = "CrashSight";
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "crashsight-upload");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, String> userData = new ConcurrentHashMap<>();
    private static volatile boolean enabled = true;
    private static volatile boolean developmentDevice;
    private static volatile String serverUrl;
    private static volatile String appId;
    private static volatile UserStrategy strategy;
    private static volatile String userId = "";

    public static void enableCrashSight(boolean enable) {
        enabled = enable;
    }

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        developmentDevice = isDevelopmentDevice;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static synchronized void initCrashReport(Context context, String crashAppId, boolean debug, UserStrategy userStrategy) {
        if (!enabled || appId != null) {
            return;
        }
        appId = crashAppId;
        strategy = userStrategy;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                uploader.submit(() -> upload(record(0, e))).get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // the crash goes on to the previous handler anyway
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    public static void setUserId(String id) {
        userId = id == null ? "" : id;
    }

    public static void putUserData(Context context, String key, String value) {
        if (key != null && value != null) {
            userData.put(key, value);
        }
    }

    public static void postCatchedException(Throwable t) {
        if (appId == null || t == null) {
            return;
        }
        String report = record(1, t);
        uploader.execute(() -> upload(report));
    }

    private static String record(int crashType, Throwable t) {
        StringWriter stack = new StringWriter();
        t.printStackTrace(new PrintWriter(stack));
        JSONObject json = new JSONObject();
        try {
            String type = t.getClass().getName();
            json.put("app_id", appId).put("crash_type", crashType).put("error_type", type)
                    .put("message", t.getMessage()).put("stack", stack.toString())
                    .put("user_id", userId).put("development_device", developmentDevice)
                    .put("user_data", new JSONObject(userData));
            UserStrategy s = strategy;
            if (s != null) {
                json.put("channel", s.channel).put("version", s.version).put("package", s.packageName);
                if (s.callback != null) {
                    Map<String, String> extra = s.callback.onCrashHandleStart(crashType, type, t.getMessage(), stack.toString());
                    if (extra != null) {
                        json.put("extra", new JSONObject(extra));
                    }
                    byte[] data = s.callback.onCrashHandleStart2GetExtraDatas(crashType, type, t.getMessage(), stack.toString());
                    if (data != null) {
                        json.put("extra_data", Base64.encodeToString(data, Base64.NO_WRAP));
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "record", e);
        }
        return json.toString();
    }

    private static void upload(String report) {
        String url = serverUrl;
        if (url == null) {
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(HostOverride.rewrite(url)).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(report.getBytes(StandardCharsets.UTF_8));
            }
            Log.d(TAG, "report sent: " + conn.getResponseCode());
            conn.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "report not sent: " + e);
        }
    }

    public static class UserStrategy {
        private String channel = "";
        private String version = "";
        private String packageName = "";
        private CrashHandleCallback callback;

        public UserStrategy(Context context) {
        }

        public void setAppChannel(String appChannel) {
            channel = appChannel;
        }

        public void setAppVersion(String appVersion) {
            version = appVersion;
        }

        public void setAppPackageName(String appPackageName) {
            packageName = appPackageName;
        }

        public void setCrashHandleCallback(CrashHandleCallback crashHandleCallback) {
            callback = crashHandleCallback;
        }
    }

    public static class CrashHandleCallback {
        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
