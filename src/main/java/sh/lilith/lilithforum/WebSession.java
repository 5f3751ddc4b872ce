package sh.lilith.lilithforum;

import org.json.JSONException;
import org.json.JSONObject;

/** Times how long the forum page is on screen and reports each stretch to the forum server. */
public class WebSession {
    private long startedAt;

    public void start() {
        startedAt = System.currentTimeMillis();
    }

    public void stop() {
        if (startedAt == 0) {
            return;
        }
        long seconds = (System.currentTimeMillis() - startedAt) / 1000;
        startedAt = 0;
        try {
            ForumManager.getInstance().reportOnlineTime(new JSONObject().put("online_time", seconds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
