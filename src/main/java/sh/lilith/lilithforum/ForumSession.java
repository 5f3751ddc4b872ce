package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.Context;

/** The logged-in player the forum works for (LilithForum.login) and the app it runs in. */
public class ForumSession {
    private static final ForumSession INSTANCE = new ForumSession();

    public String appId;
    public String appUid;
    public String appToken;
    public long roleId;
    public String locale;
    /** Names the forum whose server config ForumConfigLoader fetches. */
    public String configKey;
    public Context appContext;

    public static ForumSession getInstance() {
        return INSTANCE;
    }

    public void bindActivity(Activity activity) {
        appContext = activity.getApplicationContext();
    }
}
