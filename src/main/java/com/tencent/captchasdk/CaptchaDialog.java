/*
 * Shows a captcha web page in a dialog and turns the page's answer into a JSON result for a
 * CaptchaVerifyListener. onCreate sets up the window and WebView, picks a JavaScript bridge and
 * URL by the params' type, and starts a timeout. Bridge calls are posted to uiHandler, where they
 * store mResult and call close. close delivers mResult or a fallback, and dismiss then destroys
 * the WebView and drops the listener, so the result reaches the listener at most once.
 */
package com.tencent.captchasdk;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.captchasdk.param.CaptchaParams;
import com.tencent.captchasdk.param.HeimdallrCaptchaParams;
import com.tencent.captchasdk.param.TencentCaptchaParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaDialog extends Dialog {
    private static final String TAG = "CaptchaDialog";
    private WebView mWebView;
    private final CaptchaParams params;
    private CaptchaVerifyListener captchaVerifyListener;
    /**
     * Set by a successful JsBridge answer or by ParkJsBridge.passCaptchaData, and null until then.
     */
    private JSONObject mResult;

    /**
     * Lets loadWebPage load the WebView only once per dialog.
     */
    private boolean mIsStartLoadWebPage = false;
    /**
     * Raised by load errors, main-frame HTTP errors or a failed JsBridge answer. onPageFinished
     * reads it to show either the page or the dialog frame, and nothing here clears it.
     */
    private boolean mIsLoadError = false;
    private ViewGroup mDialogFrame;
    private View mIvClose;
    private View mProgressBar;

    /**
     * Fires ten seconds after onCreate. A still-visible progress bar means onPageFinished has not
     * run, so the dialog frame replaces the bare spinner. isShowing skips a dialog that was
     * dismissed in the meantime.
     */
    private final Runnable mShowCloseIfTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    mDialogFrame.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Main-looper handler. The bridges post to it because WebView calls JavascriptInterface
     * methods on a background thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public CaptchaDialog(Context context, final CaptchaParams params, CaptchaVerifyListener listener) {
        this(context, params, listener, R.style.LilithCaptchaDialogTheme);
    }

    public CaptchaDialog(Context context, final CaptchaParams params, CaptchaVerifyListener listener, int themeResId) {
        super(context, themeResId);
        this.captchaVerifyListener = listener;
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tcaptcha_popup);
        mWebView = findViewById(R.id.tcaptcha_indicator_layout);
        mDialogFrame = findViewById(R.id.dialogFrame);
        mIvClose = findViewById(R.id.captcha_close);
        mProgressBar = findViewById(R.id.progressBar);
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The settings come before loadUrl, so the first load already runs with JavaScript and the
        // filtering WebViewClient.
        fullScreenSetting();
        webViewSetting(mWebView);
        loadUrl(mWebView);
        uiHandler.postDelayed(mShowCloseIfTimeoutRunnable, 10 * 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending timeout so it cannot fire against a stopped dialog.
        uiHandler.removeCallbacks(mShowCloseIfTimeoutRunnable);
    }

    /**
     * Called by the WebViewClient and by a failed JsBridge answer. Either way the spinner goes and
     * exactly one of the WebView and the dialog frame is shown.
     */
    private void onPageFinished() {
        mProgressBar.setVisibility(View.GONE);
        if (mIsLoadError) {
            mWebView.setVisibility(View.GONE);
            mDialogFrame.setVisibility(View.VISIBLE);
        } else {
            mWebView.setVisibility(View.VISIBLE);
            mDialogFrame.setVisibility(View.GONE);
        }
    }

    /**
     * This is the only path that notifies the listener. With no stored result, as when the close
     * view is tapped before any answer, the listener gets {"ret":-1001,"errorCode":10990106}.
     */
    private void close() {
        JSONObject result = this.mResult;
        if (result == null) {
            try {
                result = new JSONObject();
                result.put("ret", -1001);
                result.put("errorCode", 10990106);
            } catch (JSONException ignored) {
            }
        }
        if (captchaVerifyListener != null) {
            captchaVerifyListener.onVerifyCallback(result);
        }
        dismiss();
    }


    /**
     * Tencent params get TCaptchaJsBridgeHelper and a URL made of the base URL, "?appid=", the app
     * id and the language part. Heimdallr params get parkJSBridge and their URL unchanged. Any
     * other type loads nothing. Each bridge is added before the load so the page can reach it.
     */
    private void loadUrl(WebView webView) {
        if (webView != null) {
            if (this.params instanceof TencentCaptchaParams) {
                webView.addJavascriptInterface(new JsBridge(), "TCaptchaJsBridgeHelper");
                String optString = getOptString(((TencentCaptchaParams) this.params).getOpt());
                String url = this.params.getUrl() + "?appid=" + ((TencentCaptchaParams) this.params).getCaptchaAppId() + optString;
                loadWebPage(url);
            } else if (this.params instanceof HeimdallrCaptchaParams) {
                webView.addJavascriptInterface(new ParkJsBridge(), "parkJSBridge");
                loadWebPage(this.params.getUrl());
            }
        }
    }

    private void webViewSetting(WebView webView) {
        if (webView == null) {
            return;
        }
        // This is process-wide. It turns on remote debugging of WebView contents only when the app
        // is marked debuggable.
        WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLightTouchEnabled(false);
        webSettings.setSavePassword(false);
        try {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setNeedInitialFocus(false);
            if (this.params instanceof TencentCaptchaParams) {
                webSettings.setUserAgentString(webSettings.getUserAgentString() + " TCSDK/1.0.2");
            }
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setTextZoom(100);
            webSettings.setDatabaseEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            CookieManager.getInstance().setAcceptCookie(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isCaptchaOrigin(url)) {
                        view.loadUrl(url);
                    } else {
                        Log.w(TAG, "blocked navigation: " + url);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(TAG, "onPageFinished");
                    CaptchaDialog.this.onPageFinished();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.d(TAG, "onReceivedError: " + errorCode + ", " + description);
                    mIsLoadError = true;
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // Failures of sub-resources such as images are ignored; only the main document
                    // marks the page as failed.
                    if (request.isForMainFrame()) {
                        Log.d(TAG, "onReceivedHttpError: " + errorResponse.getStatusCode());
                        mIsLoadError = true;
                    }
                }
            });
            webView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These sit outside the try, so file-URL access stays restricted even if an earlier
        // setting threw.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Scheme and host compare case-insensitively and the port exactly. Uri.getPort returns -1 when
     * no port is written, so a URL without a port and the same URL with ":443" count as different.
     * Empty input or no base host gives false.
     */
    private boolean isCaptchaOrigin(String url) {
        if (TextUtils.isEmpty(url) || this.params == null || TextUtils.isEmpty(this.params.getUrl())) {
            return false;
        }
        Uri base = Uri.parse(this.params.getUrl());
        Uri target = Uri.parse(url);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getPort() == target.getPort();
    }

    private void fullScreenSetting() {
        // Runs only on API 28 and up. SHORT_EDGES lets the window extend into a display cutout,
        // and failures are logged while the window keeps its defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(attributes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An opt that URL-decodes to {"userLanguage":"en"} yields "&language=en", and one without that
     * key yields "&language=". An empty or unparsable opt yields "", leaving only appid.
     */
    private String getOptString(String optString) {
        if (!TextUtils.isEmpty(optString)) {
            try {
                return "&language=" + new JSONObject(URLDecoder.decode(optString, "utf-8")).optString("userLanguage");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    private void loadWebPage(String url) {
        // An empty URL, a destroyed WebView or an earlier load each make this a no-op.
        if (!TextUtils.isEmpty(url) && mWebView != null && !mIsStartLoadWebPage) {
            mIsStartLoadWebPage = true;
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void dismiss() {
        try {
            if (mWebView != null) {
                Log.d(TAG, "dismiss");
                if (this.params instanceof TencentCaptchaParams) {
                    mWebView.removeJavascriptInterface("TCaptchaJsBridgeHelper");
                } else {
                    mWebView.removeJavascriptInterface("parkJSBridge");
                }
                if (mWebView.getParent() != null) {
                    ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                }
                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;
            }
            if (captchaVerifyListener != null) {
                captchaVerifyListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dismiss();
    }

    public class JsBridge {
        @JavascriptInterface
        public void callback(final String json) {
            Log.d(TAG, "JsBridge callback: " + json);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(json);
                        int ret = object.optInt("ret", -1);
                        if (ret == 0 || ret == 2) {
                            CaptchaDialog.this.mResult = object;
                            close();
                        } else {
                            Log.e(TAG, "JsBridge callback error: " + CaptchaDialog.this.mResult);
                            mIsLoadError = true;
                            onPageFinished();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "JsBridge callback error", e);
                    }
                }
            });
        }
    }

    public class ParkJsBridge {
        @JavascriptInterface
        public void passCaptchaData(final String data) {
            Log.d(TAG, "passCaptchaData: " + data + ", current thread " + Thread.currentThread());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = new JSONObject();
                    try {
                        JSONObject captchaData = new JSONObject(data);
                        String captchaId = captchaData.optString("captchaId", "");
                        if (TextUtils.isEmpty(captchaId)) {
                            json.put("errorCode", 10990108);
                        } else {
                            json.put("errorCode", 0);
                            json.put("captcha_id", captchaId);
                        }
                        Log.d(TAG, "json " + json);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unreadable data stores no result, so closing gives the failure fallback.
                        return;
                    }
                    mResult = json;
                }
            });
        }

        @JavascriptInterface
        public void closePage(String data) {
            Log.d(TAG, "closePage: ");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
        }

        @JavascriptInterface
        public void getUserInfo(String data) {
            Log.d(TAG, "getUserInfo");
        }
    }
}
