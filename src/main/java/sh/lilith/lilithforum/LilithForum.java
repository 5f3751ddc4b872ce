package sh.lilith.lilithforum;

import android.app.Activity;

/** The game's entry to the forum; ForumManager does the work. */
public class LilithForum {

    public static void init(Activity activity) {
        ForumManager manager = ForumManager.getInstance();
        manager.setCurrentActivity(activity);
        manager.registerActionReceiver();
        manager.bindActivity();
    }

    public static void login(ForumLoginParam param) {
        ForumSession session = ForumSession.getInstance();
        session.appId = param.appId;
        session.appUid = param.appUid;
        session.appToken = param.appToken;
        session.roleId = param.roleId;
        session.locale = param.locale;
        session.configKey = param.appId;
        ForumConfig.getInstance().envId = param.envId;
        ForumConfig.getInstance().fallbackPageData = param.locale;
        ForumManager.getInstance().loadServerConfig();
    }

    public static void show(OrientationMode mode) {
        show(null, null, mode);
    }

    /** A null mode keeps the current one (the action broadcast passes none). */
    public static void show(String pageUrl, String extInfo, OrientationMode mode) {
        if (mode != null) {
            ForumManager.getInstance().setOrientationMode(mode);
        }
        ForumManager.getInstance().openForumPage(pageUrl, extInfo);
    }

    /** The game calls from its own thread; the screens close on the main thread. */
    public static void hide() {
        ThreadHelper.runOnMainThread(() -> ForumManager.getInstance().finishAllActivities());
    }

    public static void setCallback(LLFCallback callback) {
        ForumManager.getInstance().setCallback(callback);
    }

    public static void sendBindResult(Activity activity, boolean success) {
        ForumManager.getInstance().notifyLoginResult(activity, success);
    }
}
