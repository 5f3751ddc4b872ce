package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;
import com.galnotra.sdk.base.strategy.login.twitter.TwitterLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.Arrays;
import java.util.List;

/** The third-party login strategies by login type (Instagram is share-only: BaseLoginStrategy.create). */
public final class LoginStrategyFactory {
    private LoginStrategyFactory() {
    }

    /** The strategy of the type, null when the type has none. */
    public static BaseLoginStrategy create(Activity activity, LoginType type, BaseLoginStrategy.PreLoginListener listener) {
        if (type == LoginType.TYPE_FACEBOOK_LOGIN) {
            return BaseLoginStrategy.create(FacebookLoginStrategy.class, activity, type, listener);
        }
        if (type == LoginType.TYPE_TWITTER_LOGIN) {
            return BaseLoginStrategy.create(TwitterLoginStrategy.class, activity, type, listener);
        }
        return null;
    }

    /** The login types that have a strategy. */
    public static List<LoginType> types() {
        return Arrays.asList(LoginType.TYPE_FACEBOOK_LOGIN, LoginType.TYPE_TWITTER_LOGIN);
    }
}
