package sh.lilith.lilithforum;

/**
 * The forum's unread marker. The game shows it: each change goes to the game as LLFCallback code
 * CODE_RED_POINT with "1" (shown) or "0" (hidden).
 */
public class RedPointManager {
    public static final int CODE_RED_POINT = 4;
    private static final RedPointManager INSTANCE = new RedPointManager();

    private boolean shown;

    public static RedPointManager getInstance() {
        return INSTANCE;
    }

    public void showRedPoint() {
        update(true);
    }

    public void hideRedPoint() {
        update(false);
    }

    private synchronized void update(boolean show) {
        if (shown != show) {
            shown = show;
            GameMessenger.getInstance().send(CODE_RED_POINT, show ? "1" : "0");
        }
    }
}
