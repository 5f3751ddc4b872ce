package sh.lilith.lilithforum;

/** Settings of the forum page: the environment id sent with the page URL and the fallback page's data. */
public class ForumConfig {
    private static final ForumConfig INSTANCE = new ForumConfig();

    public String envId;
    /** Handed to show() of the offline page (assets/forum/index.html), which picks its text by it. */
    public String fallbackPageData = "";

    public static ForumConfig getInstance() {
        return INSTANCE;
    }
}
