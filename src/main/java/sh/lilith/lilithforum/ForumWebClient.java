/*
 * Turns on scripts, DOM and database storage, wide viewport and cookies for one WebView, and
 * appends the forum's mark to its user agent.
 */
package sh.lilith.lilithforum;

import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** The forum page's web settings: scripts, storage, cookies, and the forum's user-agent mark. */
public class ForumWebClient {
    public static final String USER_AGENT_MARK = " LilithForum/3.1.1";

    public void apply(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // The mark is appended to the WebView's existing user agent, so the system string stays in
        // front.
        settings.setUserAgentString(settings.getUserAgentString() + USER_AGENT_MARK);
        CookieManager.getInstance().setAcceptCookie(true);
        // setAcceptCookie acts on the process-wide CookieManager, while third-party cookies are
        // set per WebView and so need the view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
}
