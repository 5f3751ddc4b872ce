package com.galnotra.sdk.base.handler;

import android.os.Bundle;

import com.galnotra.sdk.base.network.HttpsEngine;
import com.galnotra.sdk.base.network.JsonResponse;
import com.galnotra.sdk.common.constant.HttpsConstants;

import org.json.JSONObject;

import java.util.Map;

/** A handler of SDK server commands (HttpsConstants.CMD_FILE_MAP gives each command's path). */
public abstract class BaseProtoHandler {

    /** The outcome of a request sent with sendHttpsJsonRequest. */
    protected abstract void onReceive(int cmd, Map<String, String> oldCmdParams, Bundle extra, boolean isSuccess,
                                      int errCode, JSONObject data);

    /** Sends the parameters as they are (no common parameters) and answers the listener. */
    protected void sendHttpsJsonUrlNoParamsRequest(int cmd, String fileName, Map<String, String> params, Bundle extra,
                                                   HttpsEngine.HttpRequestListener listener) {
        HttpsEngine.getInstance().postJson(fileName, params, extra, listener);
    }

    /** Sends the parameters with the signed common ones and hands the parsed answer to onReceive. */
    protected void sendHttpsJsonRequest(final int cmd, final Map<String, String> params, Bundle extra) {
        final String path = HttpsConstants.CMD_FILE_MAP.get(cmd);
        HttpsEngine.getInstance().postJson(path, HttpsEngine.getInstance().getRequestParamsWrapper().wrapRequestParams(params),
                extra, new HttpsEngine.HttpRequestListener() {
                    @Override
                    public void onSuccess(int errCode, String originalJSON, Bundle extra) {
                        JsonResponse response = JsonResponse.parseData(path, originalJSON);
                        if (response == null) {
                            onReceive(cmd, params, extra, false, HttpsEngine.ERR_NETWORK, null);
                        } else {
                            onReceive(cmd, params, extra, response.isSuccess(), response.getErrCode(), response.getData());
                        }
                    }

                    @Override
                    public void onFail(int errCode, Exception e, Bundle extra) {
                        onReceive(cmd, params, extra, false, errCode, null);
                    }
                });
    }
}
