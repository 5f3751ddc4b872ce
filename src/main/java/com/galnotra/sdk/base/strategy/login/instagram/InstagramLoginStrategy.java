/*
 * Shares to Instagram for the actions handed to doAction and reports each outcome through the
 * ActionListener given with the call. The login hooks are empty, so this strategy only shares.
 * Share type 1 posts one file to the feed through InstagramShareHelper, and type 2 builds a story
 * from a background image and a sticker image.
 */
package com.galnotra.sdk.base.strategy.login.instagram;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

public class InstagramLoginStrategy extends BaseLoginStrategy {
    private static final String TAG = "InstagramLoginStrategy";

    protected InstagramLoginStrategy(Activity activity, LoginType loginType, PreLoginListener listener) {
        super(activity, loginType, listener);
    }

    @Override
    public String getLoginName() {
        return "Instagram";
    }

    @Override
    protected void doPreLogin(Map<String, String> param) {

    }

    @Override
    protected void notifyPreLoginFinish(boolean pass, int errorCode, Map<String, String> result) {

    }

    private ActionListener mActionListener;

    @Override
    public void doAction(int action, Bundle bundle, ActionListener listener) {
        // share() reports through this field rather than a parameter. Each doAction call replaces
        // it.
        mActionListener = listener;
        switch (action) {
            // Actions 10 to 13 all reach share(). The action number is passed on so the helper
            // picks a video type for 13 and an image type for the others.
            case 10:
            case 11:
            case 12:
            case 13:
                share(action, bundle);
                break;
            default:
                if (listener != null)
                    listener.onResult(false, -1, null);
        }
    }

    private void share(int action, Bundle bundle) {
        // getInt returns 0 when the key is absent. Type 0 matches no case in the switch below, so
        // it fails with -1 there.
        int type = bundle.getInt("ins_share_type");
        String text = bundle.getString("share_text");
        String file = bundle.getString("share_file_path");
        String background = bundle.getString("share_background_file_path");
        String sticker = bundle.getString("share_stick_file_path");

        // Type 1 needs a file path. Type 2 needs both images here, although the helper would
        // accept either one alone.
        if (type == 1 && TextUtils.isEmpty(file)) {
            mActionListener.onResult(false, -1, null);
            return;
        } else if (type == 2 && (TextUtils.isEmpty(background) || TextUtils.isEmpty(sticker))){
            mActionListener.onResult(false, -1, null);
            return;
        }

        switch (type){
            case 1:
                if (InstagramShareHelper.getInstance().shareWithInstagram(getActivity(), action, text, file)) {
                    mActionListener.onResult(true, 0, null);
                } else {
                    mActionListener.onResult(false, -1, null);
                }
                break;
            case 2:
                if (InstagramShareHelper.getInstance().shareStories(getActivity(), background, sticker)) {
                    mActionListener.onResult(true, 0, null);
                } else {
                    mActionListener.onResult(false, -1, null);
                }
                break;
            default:
                mActionListener.onResult(false, -1, null);
                break;
        }
    }
}
