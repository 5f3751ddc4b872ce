package sh.lilith.lilithforum;

/** What the game hands to LilithForum.login (the game always passes false as the last value). */
public class ForumLoginParam {
    public final String envId;
    public final String appId;
    public final String appUid;
    public final String appToken;
    public final long roleId;
    public final String locale;
    public final boolean flag;

    public ForumLoginParam(String envId, String appId, String appUid, String appToken, long roleId, String locale,
                           boolean flag) {
        this.envId = envId;
        this.appId = appId;
        this.appUid = appUid;
        this.appToken = appToken;
        this.roleId = roleId;
        this.locale = locale;
        this.flag = flag;
    }
}
