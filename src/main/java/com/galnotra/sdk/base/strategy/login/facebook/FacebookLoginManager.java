package com.galnotra.sdk.base.strategy.login.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.galnotra.sdk.base.service.SDKRemoteCallback;

/** Facebook Graph queries made with the signed-in token (SDKRuntime manager 1). */
public class FacebookLoginManager {

    /** The friends who play the game: (true, 0, {"friends": JSON array of {id, name}}) or the Graph error. */
    public void queryFriends(final SDKRemoteCallback callback) {
        if (callback == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            callback.onResult(false, 10026201, null);
            return;
        }
        GraphRequest.newMyFriendsRequest(token, (friends, response) -> {
            if (response == null || response.getError() != null || friends == null) {
                callback.onResult(false, response == null || response.getError() == null ? -1
                        : response.getError().getErrorCode(), null);
                return;
            }
            Bundle data = new Bundle();
            data.putString("friends", friends.toString());
            callback.onResult(true, 0, data);
        }).executeAsync();
    }
}
