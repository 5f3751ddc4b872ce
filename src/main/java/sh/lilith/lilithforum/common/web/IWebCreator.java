package sh.lilith.lilithforum.common.web;

import android.view.View;
import android.webkit.WebView;

/** The forum page's web view and the loading indicator over it. */
public interface IWebCreator {
    WebView getWebView();

    View getProgressBar();
}
