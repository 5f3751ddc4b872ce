/*
 * Turns a raw HTTP response body into an error code, an optional message and the payload JSON, and
 * picks one of two response layouts based on the request URL. parseData is the only way to build
 * an instance: it routes to parseV1 or parseV2, which fill the fields of the same object in place
 * and return it. Callers then test isSuccess and read getData, or getResult for the v2 layout. Any
 * parse failure is reported as errCode 10021001 rather than thrown.
 */
package com.galnotra.sdk.base.network;

import com.galnotra.sdk.common.util.LLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {
    private static final String TAG = "JsonResponse";

    private int errCode;
    private String errMsg;
    private String jsonResponse;
    private JSONObject data;
    private JSONObject result;

    private JsonResponse(String jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    /**
     * 解析返回的字符串
     */
    public static final JsonResponse parseData(String url, String jsonResponse) {
        // A null body yields null rather than a failed response, so callers must check for null
        // before calling isSuccess.
        if (jsonResponse != null) {
            JsonResponse jsonData = new JsonResponse(jsonResponse);

            // URLs that contain either path fragment use the nested result/data layout; every
            // other URL is read as the v1 layout.
            if(url.contains("/v2/api/") || url.contains("/api/park/sdk/")){
                JsonResponse response = parseV2(jsonData);
                LLog.d(TAG,"parseData v2 = " + url +", code = " + response.errCode + ", msg = " +response.errMsg);
                return response;
            } else {
                JsonResponse response = parseV1(jsonData);
                LLog.d(TAG,"parseData v1 = " + url +", code = " + response.errCode + ", msg = " +response.errMsg);
                return response;
            }
        }

        return null;
    }

    private interface HttpsConstants {
        // v1 version
        String ATTR_RESPONSE_ERR = "error";
        String ATTR_RESPONSE_ERR_CODE = "code";
        String ATTR_RESPONSE_ERR_MSG = "message";

        // v2 version
        String ATTR_RESPONSE_V2_RESLLT = "result";
        String ATTR_RESPONSE_V2_CODE = "code";
        String ATTR_RESPONSE_V2_MESSAGE = "msg";
        String ATTR_RESPONSE_V2_DATA = "data";
    }

    private static JsonResponse parseV1(JsonResponse jsonData) {
        try  {
            JSONObject root = new JSONObject(jsonData.jsonResponse);
            // In v1 the whole root object is the payload, so getData returns it even when an error
            // entry is present.
            jsonData.data = root;
            if (root.has(HttpsConstants.ATTR_RESPONSE_ERR)) {
                // An error entry alone means failure. If it has no code, errCode stays -1; if it
                // has a code but no message, getString throws and the catch sets 10021001.
                jsonData.errCode = -1;
                jsonData.errMsg = null;
                JSONObject errorObj = root.getJSONObject(HttpsConstants.ATTR_RESPONSE_ERR);
                    if (errorObj != null && errorObj.has(HttpsConstants.ATTR_RESPONSE_ERR_CODE)) {
                        jsonData.errCode = errorObj.getInt(HttpsConstants.ATTR_RESPONSE_ERR_CODE);
                        jsonData.errMsg = errorObj.getString(HttpsConstants.ATTR_RESPONSE_ERR_MSG);
                    }

            } else {
                jsonData.errCode = 0;
                jsonData.errMsg = null;
            }
        } catch (JSONException e) {
            jsonData.errCode = 10021001;
            jsonData.errMsg = null;
            LLog.re(TAG, "parse v1 error " + e.getClass().getSimpleName());
        }

        return jsonData;
    }

    private static JsonResponse parseV2(JsonResponse jsonData) {
        if (jsonData != null && jsonData.jsonResponse != null) {
            try {
                JSONObject object = new JSONObject(jsonData.jsonResponse);
                // The result entry is required: a missing result, or a missing code inside it,
                // throws, and the catch below turns that into 10021001. The data entry is optional
                // and stays null when absent.
                jsonData.result = object.getJSONObject(HttpsConstants.ATTR_RESPONSE_V2_RESLLT);
                jsonData.data = object.optJSONObject(HttpsConstants.ATTR_RESPONSE_V2_DATA);

                // For example, {"result":{"code":0},"data":{...}} gives errCode 0 and errMsg null,
                // while {"result":{"code":5,"msg":"x"}} gives errCode 5 and errMsg "x".
                if(jsonData.result.getInt(HttpsConstants.ATTR_RESPONSE_V2_CODE) == 0) {
                    jsonData.errCode = 0;
                    jsonData.errMsg = null;
                } else {
                    if(jsonData.result.has(HttpsConstants.ATTR_RESPONSE_V2_CODE)) {
                        jsonData.errCode = jsonData.result.getInt(HttpsConstants.ATTR_RESPONSE_V2_CODE);
                    }
                    if(jsonData.result.has(HttpsConstants.ATTR_RESPONSE_V2_MESSAGE)) {
                        jsonData.errMsg = jsonData.result.getString(HttpsConstants.ATTR_RESPONSE_V2_MESSAGE);
                    }
                }
            } catch (Exception e) {
                // Unlike parseV1, this catches every Exception, so any failure while reading the
                // v2 layout still returns a response carrying the parse-failure code.
                jsonData.errCode = 10021001;
                jsonData.errMsg = null;
                LLog.re(TAG, "parse v2 error " + e.getClass().getSimpleName());
            }
        }

        return jsonData;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getJsonResponse() {
        return jsonResponse;
    }

    public JSONObject getData(){
        return data;
    }

    public JSONObject getResult() {
        return result;
    }

    public boolean isSuccess() {
        // Success needs both a zero code and a null message.
        return errMsg == null && errCode == 0;
    }

    @Override
    public String toString() {
        return "JsonResponse{" +
                "errCode=" + errCode +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}
