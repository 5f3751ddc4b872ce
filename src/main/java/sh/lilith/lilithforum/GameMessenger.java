package sh.lilith.lilithforum;

/**
 * Carries the forum page's events to the game through ForumManager.invokeCallback (LLFCallback),
 * on the main thread. Code 5 asks the game to act on a page message; the game hides the forum first.
 */
public class GameMessenger {
    public static final int CODE_OPEN = 1;
    public static final int CODE_CLOSE = 2;
    public static final int CODE_BIND_ACCOUNT = 3;
    public static final int CODE_GAME_MSG = 5;
    private static final GameMessenger INSTANCE = new GameMessenger();

    public static GameMessenger getInstance() {
        return INSTANCE;
    }

    public void start() {
        send(CODE_OPEN, "");
    }

    public void stop() {
        send(CODE_CLOSE, "");
    }

    public void sendGameMessage(String json) {
        send(CODE_GAME_MSG, json);
    }

    public void showBindAccount() {
        send(CODE_BIND_ACCOUNT, "");
    }

    void send(int code, String msg) {
        ThreadHelper.runOnMainThread(() -> ForumManager.getInstance().invokeCallback(code, msg));
    }
}
