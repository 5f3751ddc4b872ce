/*
 * Wraps one WebView and passes loading, pause and resume, back navigation and teardown straight to
 * it. Its nested Builder collects an optional view creator, web settings, Chrome and view clients
 * and named script bridges, then applies them in that order in build(). A WebManager can only come
 * from build(), which needs the activity given to the Builder.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sh.lilith.lilithforum.common.web.IWebCreator;

/** Runs the forum screen's web view: loading, lifecycle, history and teardown. */
public class WebManager {
    private final WebView webView;

    /**
     * Private, so build() is the only way to get an instance.
     */
    private WebManager(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    /** A null url (no page yet) loads nothing. */
    public void loadUrl(String url) {
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void destroy() {
        // Detaches the view from its layout before destroying it, so the parent no longer holds a
        // destroyed view.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.removeAllViews();
        // After destroy the WebView must not be used again, so this WebManager is finished too.
        webView.destroy();
    }

    public static class Builder {
        private final Activity activity;
        private IWebCreator creator;
        private ForumWebClient webClient;
        private WebChromeClient chromeClient;
        private WebViewClient viewClient;
        /**
         * Keeps bridges in the order they were added, and a second bridge under the same name
         * replaces the first.
         */
        private final java.util.Map<String, Object> interfaces = new java.util.LinkedHashMap<>();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setWebCreator(IWebCreator creator) {
            this.creator = creator;
            return this;
        }

        public Builder setWebClient(ForumWebClient webClient) {
            this.webClient = webClient;
            return this;
        }

        public Builder setChromeClient(WebChromeClient chromeClient) {
            this.chromeClient = chromeClient;
            return this;
        }

        public Builder setViewClient(WebViewClient viewClient) {
            this.viewClient = viewClient;
            return this;
        }

        public Builder addJavascriptInterface(Object bridge, String name) {
            interfaces.put(name, bridge);
            return this;
        }

        public WebManager build() {
            // Without a creator a new WebView is made that sits in no layout; the caller would
            // have to add it.
            WebView webView = creator != null ? creator.getWebView() : new WebView(activity);
            (webClient != null ? webClient : new ForumWebClient()).apply(webView);
            // An unset Chrome or view client leaves the WebView's own default in place.
            if (chromeClient != null) {
                webView.setWebChromeClient(chromeClient);
            }
            if (viewClient != null) {
                webView.setWebViewClient(viewClient);
            }
            // Bridges are registered before any page loads, since build() runs before loadUrl.
            for (java.util.Map.Entry<String, Object> e : interfaces.entrySet()) {
                webView.addJavascriptInterface(e.getValue(), e.getKey());
            }
            return new WebManager(webView);
        }
    }
}
