/*
 * Reports how long a network request took by uploading the duration and the URL, without its query
 * string, as a network_monitor log entry; any failure is printed and swallowed.
 */
package com.galnotra.sdk.base.network;

import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;

public class NetworkRequestMonitor {

    private static final String ATTR_REQUEST_DURATION = "request_duration";
    private static final String ATTR_REQUEST_URL = "request_url";

    public static void sendNetworkMonitorLog(float duration, String url) {
        try {
            HashMap<String, String> appMap = new HashMap<>();
            appMap.put(ATTR_REQUEST_DURATION,String.valueOf(duration));
            int query_index = url == null ? -1 : url.indexOf('?');
            appMap.put(ATTR_REQUEST_URL, query_index >= 0 ? url.substring(0,query_index):url);
            LLog.uploadLogWithRootNewFormat("network_monitor", "info", "Network", appMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
