/*
 * Registers two broadcast receivers for an activity, each wrapping the forum WebView: one for the
 * package-scoped ".lilith.outside" action and one for the share-result action. register must be
 * called before unregister, and both must get the same activity, since receivers are bound to the
 * context they were registered on.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.webkit.WebView;

import sh.lilith.lilithforum.receivers.OutsideBroadcast;
import sh.lilith.lilithforum.receivers.SendActionReceiverBroadcast;

public class ReceiverRegistrar {
    public BroadcastReceiver outsideReceiver;
    public BroadcastReceiver sendActionReceiver;

    public void register(Activity activity, WebView webView) {
        registerReceivers(activity, webView);
    }

    public void registerReceivers(Activity activity, WebView webView) {
        outsideReceiver = new OutsideBroadcast(webView);
        // RECEIVER_NOT_EXPORTED exists from API 33. Older levels instead limit senders to holders
        // of a permission named after the package.
        if (Build.VERSION.SDK_INT >= 33) {
            // 13及其以上
            activity.registerReceiver(outsideReceiver, new IntentFilter(activity.getPackageName() + ".lilith.outside"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // 13以下：只收持有本应用签名权限的广播
            activity.registerReceiver(outsideReceiver, new IntentFilter(activity.getPackageName() + ".lilith.outside"), activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // 注册分享结果回调事件
        sendActionReceiver = new SendActionReceiverBroadcast(webView);
        if (Build.VERSION.SDK_INT >= 33) {
            // 13及其以上
            activity.registerReceiver(sendActionReceiver, new IntentFilter("sh.lilith.lilithforum.ReceivedSendAction"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // 13以下：只收持有本应用签名权限的广播
            activity.registerReceiver(sendActionReceiver, new IntentFilter("sh.lilith.lilithforum.ReceivedSendAction"), activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so a second
     * call fails on the first line.
     */
    public void unregister(Activity activity) {
        activity.unregisterReceiver(outsideReceiver);
        activity.unregisterReceiver(sendActionReceiver);
    }
}
