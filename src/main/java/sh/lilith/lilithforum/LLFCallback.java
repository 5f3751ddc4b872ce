package sh.lilith.lilithforum;

/** The forum's events for the game (codes in GameMessenger and RedPointManager). */
public interface LLFCallback {
    void callback(int code, String msg);
}
