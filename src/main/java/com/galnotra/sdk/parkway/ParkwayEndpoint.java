/*
 * Picks the host list for parkway config requests from two flags and builds the relative JSON
 * paths for a config and its report, so a caller pairs a host from the list with one of these
 * paths.
 */
package com.galnotra.sdk.parkway;

import com.galnotra.sdk.base.model.LLHSDKEnvironment;

import java.util.Arrays;
import java.util.List;

public class ParkwayEndpoint {

    public static final List<String> PARK_WAY_HOST_LIST_GLOBAL = Arrays.asList("https://config-gl.example", "https://config-gl-bak.example", "https://203.0.113.10");
    public static final List<String> PARK_WAY_HOST_LIST_DOMESTIC = Arrays.asList("https://config.example", "https://config-bak.example", "https://203.0.113.11");
    public static final List<String> PARK_WAY_HOST_LIST_FAR_LIGHT_GLOBAL = Arrays.asList("https://config-gl.alt.example", "https://config-gl-bak.alt.example");
    public static final List<String> PARK_WAY_HOST_LIST_FAR_LIGHT_DOMESTIC = Arrays.asList("https://im.alt.example");

    private static final String CONFIG_PATH_PREFIX = "/park/parkway/";

    /**
     * The global and far-light flags select one of four constant lists, and that shared list is
     * returned as is. Because Arrays.asList is fixed-size, add or remove throws, while set would
     * change the list for every caller.
     */
    public static List<String> getEndpointList(boolean isGlobal, boolean isFarLight){
        List<String> endpointList;
        if (isGlobal){
            if (isFarLight){
                endpointList = PARK_WAY_HOST_LIST_FAR_LIGHT_GLOBAL;
            }else {
                endpointList = PARK_WAY_HOST_LIST_GLOBAL;
            }
        }else {
            if (isFarLight){
                endpointList = PARK_WAY_HOST_LIST_FAR_LIGHT_DOMESTIC;
            }else {
                endpointList = PARK_WAY_HOST_LIST_DOMESTIC;
            }
        }
        return endpointList;
    }

    public static String getConfigPath(ParkwayConfigParams params) {
        // With a STAGING environment and envId "abc" this gives "/park/parkway/pre/abc.json"; any
        // other environment, null included, drops the "pre/" part.
        return CONFIG_PATH_PREFIX + environmentDir(params.getEnvironment()) + params.getEnvId() + ".json";
    }

    public static String getReportConfigPath(ParkwayConfigParams params) {
        return CONFIG_PATH_PREFIX + environmentDir(params.getEnvironment()) + params.getEnvId() + "_report.json";
    }

    private static String environmentDir(LLHSDKEnvironment env) {
        return env == LLHSDKEnvironment.STAGING ? "pre/" : "";
    }
}
