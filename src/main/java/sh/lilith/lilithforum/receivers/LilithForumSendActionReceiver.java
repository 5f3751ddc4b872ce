package sh.lilith.lilithforum.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears that the share chooser sent the post and tells the open forum screen (ReceivedSendAction). */
public class LilithForumSendActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("sh.lilith.lilithforum.ReceivedSendAction").setPackage(context.getPackageName()));
    }
}
