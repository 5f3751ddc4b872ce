/*
 * One analytics event for the SDK's data platform: a name and string parameters.
 */
package com.galnotra.sdk.report.dap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DAPEvent {
    private final String name;
    private final Map<String, String> params = new LinkedHashMap<>();

    public DAPEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setParams(Map<String, String> params) {
        this.params.clear();
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** The event as the data platform takes it. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("event", name).put("params", new JSONObject(params));
    }
}
