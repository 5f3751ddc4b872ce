/*
 * Drives a loading overlay and a bundled fallback page for the forum WebView. onPageStarted shows
 * the overlay and schedules a 30-second check that loads the bundled index page if progress is
 * still below 100. A main-frame error loads that page at once. onPageFinished hides the overlay;
 * for the bundled page it passes ForumConfig's fallback data to the page's show() function, and
 * for any other page it sets a flag telling the page it runs in the app's WebView.
 */
package sh.lilith.lilithforum;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ForumViewClient extends WebViewClient {
    public static final String LOG_TAG = "ForumWebViewClient";
    /**
     * Bundled asset page that serves as the fallback.
     */
    public static final String INDEX_URL = "file:///android_asset/forum/index.html";

    public final View loadingView;

    public ForumViewClient(View loadingView) {
        this.loadingView = loadingView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            Log.d(LOG_TAG, "onPageFinished " + url);
            // Hidden on every finish, including when the fallback page finishes.
            loadingView.setVisibility(View.GONE);
            if (view != null) {
                if (INDEX_URL.equals(url)) {
                    // 调用H5接口
                    view.loadUrl("javascript:show('" + ForumConfig.getInstance().fallbackPageData + "')");
                } else {
                    // 通知H5当前运行在原生WebView中
                    view.loadUrl("javascript:window.lilith_native_webview=true;void(0);");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        loadingView.setVisibility(View.VISIBLE);
        // Posted to the main handler because WebView must be used on the UI thread. Checks are
        // never cancelled, so each one fires 30 s after its own start and inspects whatever is
        // loaded at that moment.
        ThreadHelper.getMainHandler().postDelayed(
                () -> {
                    if (view != null) {
                        try {
                            Log.d(LOG_TAG, "page progress " + view.getProgress());
                            if (view.getProgress() < 100) {
                                Log.d(LOG_TAG, "timeout...........");
                                view.loadUrl(INDEX_URL);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 30000
        );
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.d(LOG_TAG, "onReceivedError " + errorCode + ", des " + description);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Log.d(LOG_TAG, "onReceivedHttpError " + request.isForMainFrame() + ", " + errorResponse.getStatusCode());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Defers to the default, so the WebView itself loads every link.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.d(LOG_TAG, "onReceivedError " + request.isForMainFrame() + ", " + error.getErrorCode() + ", " + error.getDescription());
        // Only main-frame failures switch to the fallback; failed images, scripts and other
        // sub-resources are only logged.
        if (request.isForMainFrame()) {
            showFallbackPage(view, error.getErrorCode());
        }
    }

    /**
     * Loads the bundled page; onPageFinished then passes it the fallback data.
     */
    public static void showFallbackPage(WebView webView, int errorCode) {
        try {
            if (webView != null) {
                webView.loadUrl(INDEX_URL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
