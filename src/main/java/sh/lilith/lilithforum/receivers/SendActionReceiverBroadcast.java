package sh.lilith.lilithforum.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import sh.lilith.lilithforum.BridgeCallbackSender;
import sh.lilith.lilithforum.EventTracker;

/** Tells the page that its post was shared, under the function sharePost named. */
public class SendActionReceiverBroadcast extends BroadcastReceiver {
    private final WebView webView;

    public SendActionReceiverBroadcast(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String func = EventTracker.getInstance().take("SHARE_POST");
        BridgeCallbackSender.callJs(webView, func == null || func.isEmpty() ? "sharePost" : func, true);
    }
}
