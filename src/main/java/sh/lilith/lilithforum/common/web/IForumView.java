package sh.lilith.lilithforum.common.web;

import android.webkit.WebView;

public interface IForumView {
    /** url null: there is no page to load yet. */
    void onLoadWebPage(String url);

    WebView getWebView();
}
