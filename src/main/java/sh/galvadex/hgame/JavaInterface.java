/*
 * Answers app-side calls routed through IJavaInterface by reading arguments from a JSONObject and
 * returning strings. extraCallApp maps a function name to account, login-type and privacy queries
 * on sdk.SDKInterface, and the two notification methods pull optional fields out of their JSON
 * argument to schedule or cancel a local notification (LocalNotifyReceiver). getPushClientId asks
 * Firebase for the current push token. Every method catches its own exceptions and prints the
 * trace, so a caller gets an empty string both for a failure and for anything not handled.
 */
package sh.galvadex.hgame;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import sh.galvadex.hgame.platform.Platform;
import sh.galvadex.hgame.tools.LocalNotifyReceiver;

public class JavaInterface extends IJavaInterface {
    public static final String TAG = "JavaInterface";

    /**
     * An unmatched funName falls out of the switch and returns "", the same value a caught
     * exception gives, so callers cannot tell the two apart.
     */
    @Override
    protected String extraCallApp(String funName, JSONObject argvs) {
        try {
            switch (funName) {
                case "getAccountInfo":
                    return sdk.SDKInterface.getUserInfo();
                case "getAvailableLoginTypes":
                    return sdk.SDKInterface.getAvailableLoginTypes();
                case "getGlobalPrivacyAgree":
                    // The flag is turned into the literal strings "True" and "False", not into a
                    // JSON boolean, so the caller must compare against those exact strings.
                    if (sdk.SDKInterface.isGlobalPrivacyAgree) {
                        return "True";
                    } else {
                        return "False";
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected String sendNotify(JSONObject argv) {
        try {
            Context context = Platform.getInstance().getActivity();
            // The title defaults to the app's label from the package manager, and it is replaced
            // only when argv carries a "title" key.
            String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            if (argv.has("title")) {
                title = argv.getString("title");
            }
            String text = "";
            if (argv.has("text")) {
                text = argv.getString("text");
            }
            int delay = 0;
            if (argv.has("delay")) {
                // getInt throws JSONException when the value is not numeric; the catch below
                // swallows it and the method still returns "".
                delay = argv.getInt("delay");
            }
            int notifyId = 0;
            if (argv.has("notifyId")) {
                notifyId = argv.getInt("notifyId");
            }
            LocalNotifyReceiver.schedule(context, notifyId, title, text, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected String cancelNotify(JSONObject argv) {
        try {
            int notifyId = 0;
            if (argv.has("notifyId")) {
                notifyId = argv.getInt("notifyId");
            }
            LocalNotifyReceiver.cancel(Platform.getInstance().getActivity(), notifyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected String checkNotificationPer() {
        return NotificationManagerCompat.from(Platform.getInstance().getActivity()).areNotificationsEnabled() ? "True" : "False";
    }

    /**
     * Downloads the APK with the system's download manager; its notification opens the installer.
     */
    @Override
    protected void downloadApk(String url) {
        Context context = Platform.getInstance().getActivity();
        Uri uri = Uri.parse(url);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(uri)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment()));
    }

    /**
     * 获取 Firebase 推送 token
     */
    @Override
    public String getPushClientId(JSONObject argv) {
        String pushClientId = "";
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // When Firebase has no token, pushClientId stays "", and the debug log and the return
            // value both show an empty string.
            if (refreshedToken != null) {
                pushClientId = new String(refreshedToken.getBytes("UTF-8"), "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("getPushClientId", "Refreshed token: " + pushClientId);
        return pushClientId;
    }
}
