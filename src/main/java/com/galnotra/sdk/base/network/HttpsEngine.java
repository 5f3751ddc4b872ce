package com.galnotra.sdk.base.network;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.crypto.LLHCrypto;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.httpkit.OkHttpDefaults;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends requests to the SDK server (the first host of the parkway config's list; SDKRetryInterceptor
 * fails over to the others) with the common parameters, and logs each request's duration.
 */
public class HttpsEngine {
    /** Transport failure: no host configured, no connection or no answer. */
    public static final int ERR_NETWORK = -1;
    private static final HttpsEngine INSTANCE = new HttpsEngine();
    private final RequestParamsWrapper requestParamsWrapper = new RequestParamsWrapper();

    public interface HttpRequestListener {
        void onSuccess(int errCode, String originalJSON, Bundle extra);

        void onFail(int errCode, Exception e, Bundle extra);
    }

    /** The parameters every SDK server request carries, and their signature. */
    public static class RequestParamsWrapper {
        public Map<String, String> getCommonParams() {
            Context context = SDKConfig.INSTANCE.getContext();
            Map<String, String> params = new TreeMap<>();
            params.put("app_id", SDKConfig.INSTANCE.getConfigParams().getAppId());
            params.put("os_type", "android");
            params.put("sdk_version", String.valueOf(AppUtils.getSDKVersionName(context)));
            params.put("install_id", AppUtils.getInstallId());
            params.put("sdk_session_id", DeviceUtils.getAliLogSessionId());
            params.put("env_id", SDKConfig.INSTANCE.getEnvId());
            params.put("lang", DeviceUtils.getLilithLanguageCode(SDKConfig.INSTANCE.getLocale()));
            params.put("sdk_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            return params;
        }

        /** The common parameters, then the given ones, then sdk_signature over all of them ("" when unsigned). */
        public Map<String, Object> wrapRequestParams(Map<String, ?> params) {
            Map<String, Object> all = new TreeMap<>(getCommonParams());
            all.putAll(params);
            LLHCrypto.SignResult sign = LLHCrypto.generateCryptoSignature(new JSONObject(all).toString());
            all.put("sdk_signature", sign != null && sign.getCode() == 0 ? sign.getSignature() : "");
            return all;
        }
    }

    public static HttpsEngine getInstance() {
        return INSTANCE;
    }

    public RequestParamsWrapper getRequestParamsWrapper() {
        return requestParamsWrapper;
    }

    /** The URL of a path on the SDK server, or null when the parkway config named no host. */
    public static String sdkUrl(String path) {
        List<String> hosts = SDKConfig.INSTANCE.getConfigParams().getSdkHostList();
        if (hosts == null || hosts.isEmpty() || path == null) {
            return null;
        }
        String host = hosts.get(0);
        return host.endsWith("/") && path.startsWith("/") ? host + path.substring(1) : host + path;
    }

    /**
     * Posts the parameters as a JSON object to the path; an HTTP success hands the body to
     * onSuccess(0, ...), anything else onFail with the HTTP status or ERR_NETWORK.
     */
    public void postJson(String path, Map<String, ?> params, final Bundle extra, final HttpRequestListener listener) {
        final String url = sdkUrl(path);
        if (url == null) {
            listener.onFail(ERR_NETWORK, new IOException("no sdk host for " + path), extra);
            return;
        }
        RequestBody body = RequestBody.create(new JSONObject(params).toString(), MediaType.parse("application/json"));
        Request request = new Request.Builder().url(url).post(body).build();
        final long start = SystemClock.elapsedRealtime();
        OkHttpDefaults.INSTANCE.sdkServerClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NetworkRequestMonitor.sendNetworkMonitorLog((SystemClock.elapsedRealtime() - start) / 1000f, url);
                listener.onFail(ERR_NETWORK, e, extra);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                NetworkRequestMonitor.sendNetworkMonitorLog((SystemClock.elapsedRealtime() - start) / 1000f, url);
                try (Response r = response) {
                    String text = r.body() == null ? null : r.body().string();
                    if (r.isSuccessful()) {
                        listener.onSuccess(0, text, extra);
                    } else {
                        listener.onFail(r.code(), null, extra);
                    }
                }
            }
        });
    }
}
