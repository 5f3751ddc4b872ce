/*
 * Sends a result back to the page by calling its ForumBridgeCallback function with a JSON object.
 */
package sh.lilith.lilithforum;

import android.webkit.WebView;

import org.json.JSONObject;

public class BridgeCallbackSender {
    public static void callJs(final WebView webview, final String func, final boolean success) {
        callJsWithData(webview, func, success, new JSONObject());
    }

    public static void callJsWithData(final WebView webview, final String func, final boolean success, final JSONObject data) {
        // A caller's object is changed in place: func and code are added, with code 0 on success
        // and 1 on failure.
        final JSONObject finalData = data == null ? new JSONObject() : data;
        // evaluateJavascript must run on the UI thread.
        ThreadHelper.runOnUiThread(() -> {
            try {
                finalData.put("func", func);
                finalData.put("code", !success ? 1 : 0);

                webview.evaluateJavascript("javascript:ForumBridgeCallback(" + finalData + ")", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
