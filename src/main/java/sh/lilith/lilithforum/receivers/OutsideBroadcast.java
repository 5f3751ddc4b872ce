package sh.lilith.lilithforum.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import sh.lilith.lilithforum.BridgeCallbackSender;

/** Hands the game's bind-account result (type 10000) to the page as the answer to showBindAccount. */
public class OutsideBroadcast extends BroadcastReceiver {
    public static final int TYPE_BIND_RESULT = 10000;
    private final WebView webView;

    public OutsideBroadcast(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("type", -1) == TYPE_BIND_RESULT) {
            BridgeCallbackSender.callJs(webView, "showBindAccount", intent.getBooleanExtra("success", false));
        }
    }
}
