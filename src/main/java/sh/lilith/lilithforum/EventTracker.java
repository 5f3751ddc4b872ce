package sh.lilith.lilithforum;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Records page events; a result that arrives later (a share) takes back the page function it answers. */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();
    private final Map<String, String> last = new HashMap<>();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void record(String event, String value) {
        Log.d("EventTracker", event + " " + value);
        last.put(event, value);
    }

    /** The value last recorded for the event, removed; null when none. */
    public synchronized String take(String event) {
        return last.remove(event);
    }
}
