/*
 * Builds the forum's web view and a progress spinner inside a given FrameLayout and exposes both
 * through an IWebCreator. WebManager.Builder takes that WebView from the creator, so create() must
 * run before build().
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import sh.lilith.lilithforum.common.web.IWebCreator;

/** Puts the forum's web view, with a loading spinner centred over it, into the container. */
public class WebCreatorBuilder {
    private final Activity activity;
    private final FrameLayout container;

    public WebCreatorBuilder(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    public IWebCreator create() {
        WebView webView = new WebView(activity);
        ProgressBar progress = new ProgressBar(activity);
        // Both views are added on every create() call, so calling it twice leaves two web views
        // and two spinners in the container.
        container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the web view, so the FrameLayout draws the spinner on top, centred by
        // Gravity.CENTER.
        container.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The returned creator holds no further logic; it only hands back the two views just
        // added.
        return new IWebCreator() {
            @Override
            public WebView getWebView() {
                return webView;
            }

            @Override
            public View getProgressBar() {
                return progress;
            }
        };
    }
}
