package sh.lilith.lilithforum.common.upload;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import sh.lilith.lilithforum.HttpRequest;

/** Fetches a forum's server config ({url, access_type, game_server}) from the forum config service. */
public class ForumConfigLoader {
    public static final String CONFIG_URL = "https://forum.example/api/v1/forum_config";

    public interface Callback {
        /** The config, or null when it could not be had. */
        void onFinished(JSONObject json);
    }

    public static void load(String configKey, Callback callback) {
        HttpRequest.create(CONFIG_URL, "config_key=" + configKey, result -> {
            JSONObject config = null;
            try {
                JSONObject json = new JSONObject(result);
                if (!TextUtils.isEmpty(json.optString("url"))) {
                    config = json;
                }
            } catch (Exception e) {
                Log.d("ForumConfigLoader", "no config: " + result);
            }
            callback.onFinished(config);
        }).get();
    }
}
