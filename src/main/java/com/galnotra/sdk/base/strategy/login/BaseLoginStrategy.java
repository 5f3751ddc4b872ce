package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.os.Bundle;

import com.galnotra.sdk.base.ActivityLifeCycleObserver;
import com.galnotra.sdk.common.constant.LoginType;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A third-party login and share channel (Facebook, Twitter, Instagram). preLogin signs in with the
 * channel and answers the PreLoginListener with the channel's player_id and pass; doAction runs a
 * channel action (share, token, game request); reAuthAction signs in again and then goes on with
 * the action in onActionReAuth.
 */
public abstract class BaseLoginStrategy {

    public interface PreLoginListener {
        /** info holds player_id and pass on success; extra the channel's open id and token. */
        void onPreLoginFinish(boolean success, int errCode, LoginType type, Map<String, String> info, Bundle extra);
    }

    public interface ActionListener {
        void onResult(boolean success, int errCode, Bundle data);
    }

    private final WeakReference<Activity> mActivity;
    private final PreLoginListener mPreLoginListener;
    protected final LoginType mType;
    protected ActivityLifeCycleObserver mActivityLifeCycleObserver;
    protected int mStrategyType = -1;
    protected final Bundle mExtraInfo = new Bundle();
    private Bundle mReAuthData;

    protected BaseLoginStrategy(Activity activity, LoginType type, PreLoginListener listener) {
        mActivity = new WeakReference<>(activity);
        mType = type;
        mPreLoginListener = listener;
    }

    /** Makes the strategy of the given class (their constructors are protected). */
    public static <T extends BaseLoginStrategy> T create(Class<T> cls, Activity activity, LoginType type,
                                                         PreLoginListener listener) {
        try {
            Constructor<T> c = cls.getDeclaredConstructor(Activity.class, LoginType.class, PreLoginListener.class);
            c.setAccessible(true);
            return c.newInstance(activity, type, listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no strategy " + cls.getName(), e);
        }
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    public Map<String, String> getLoginInfo() {
        return new HashMap<>();
    }

    public void preLogin(Map<String, String> loginParams) {
        doPreLogin(loginParams);
    }

    protected abstract void doPreLogin(Map<String, String> loginParams);

    public void doAction(int actionType, Bundle params, ActionListener listener) {
        if (listener != null) {
            listener.onResult(false, -1, null);
        }
    }

    /** Signs in again, then hands the outcome and data to onActionReAuth for the action. */
    public void reAuthAction(int actionType, Bundle data) {
        mStrategyType = actionType;
        mReAuthData = data;
        doPreLogin(new HashMap<>());
    }

    protected void onActionReAuth(boolean success, int errCode, int actionType, Bundle data) {
    }

    protected void notifyPreLoginFinish(boolean success, int errCode, Map<String, String> loginInfo) {
        if (mStrategyType != -1) {
            int action = mStrategyType;
            mStrategyType = -1;
            onActionReAuth(success, errCode, action, mReAuthData);
        } else if (mPreLoginListener != null) {
            mPreLoginListener.onPreLoginFinish(success, errCode, mType, loginInfo, mExtraInfo);
        }
    }

    public String getLoginName() {
        return mType.name();
    }
}
