/*
 * Names the active network's type for the forum page, wrapped in a small holder whose only value
 * is the state name.
 */
package sh.lilith.lilithforum;

import android.content.Context;
import android.net.ConnectivityManager;

/** The state of the active network. */
public class NetworkUtil {

    public static class NetworkInfo {
        private final String stateName;

        NetworkInfo(String stateName) {
            this.stateName = stateName;
        }

        /** "wifi", "mobile" (or the cell generation's name when detailed), another type's name, or "none". */
        public String getStateName() {
            return stateName;
        }
    }

    public static NetworkInfo getNetworkInfo(Context context, boolean detailed) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both end as "none", like a network
        // that is not connected.
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new NetworkInfo("none");
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return new NetworkInfo("wifi");
            case ConnectivityManager.TYPE_MOBILE:
                String cell = info.getSubtypeName();
                // With detailed set, a cell network gives its subtype name, such as "LTE"; an
                // empty or null subtype falls back to "mobile".
                return new NetworkInfo(detailed && cell != null && !cell.isEmpty() ? cell : "mobile");
            default:
                // Other types use their lower-cased type name, so an Ethernet network gives
                // "ethernet".
                return new NetworkInfo(info.getTypeName().toLowerCase());
        }
    }
}
