/*
 * Drives Twitter login as a chain of callbacks and also handles Twitter sharing. doPreLogin
 * registers the lifecycle observer and mThirdAuthObserver, then asks ThirdAuthHandler for a
 * request token. The first onSuccess saves the token secret and opens AuthWebActivity. Its result
 * returns through handleActivityResult, which passes the verifier, token and saved secret to
 * getTwitterUserId. The second onSuccess stores the user id and credentials and finishes. Sharing
 * goes through TwitterShareHelper, with an image-picker round trip when no file is given. onResume
 * reports success once the user comes back from an opened share screen.
 */
package com.galnotra.sdk.base.strategy.login.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.R;
import com.galnotra.sdk.account.base.handler.ThirdAuthHandler;
import com.galnotra.sdk.account.base.observer.ThirdAuthObserver;
import com.galnotra.sdk.base.ActivityLifeCycleObserver;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.handler.HandlerFactory;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.BitmapUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwitterLoginStrategy extends BaseLoginStrategy {
    private static final String TAG = "TwitterLoginStrategy";
    /**
     * Holds the params merged by doPreLogin plus player_id and pass on success. getLoginInfo
     * returns this same map, and every notifyPreLoginFinish call passes it.
     */
    private final Map<String, String> mLocalLoginInfo = new HashMap<String, String>();
    private ThirdAuthHandler mHandler = null;
    /**
     * The two request codes let handleActivityResult tell the auth page result apart from the
     * image picker result.
     */
    private static final int TWITTER_REQUEST_CODE = 50001 ;
    private static final int TWIITER_SHARE_CODE = 50010;
    /**
     * Set by the request-token onSuccess and read when the callback arrives, because
     * getTwitterUserId needs it and the callback URL is not read for it. While it is empty,
     * handleActivityResult fails with 10026300.
     */
    private String oAtuhTokenSecret="";
    private Activity mActivity;
    /**
     * Set just before a share screen opens and cleared when the launch fails. onResume reads it to
     * report success.
     */
    private boolean goShare = false;
    /**
     * Keeps the first onResume seen by the observer from reporting a share result.
     */
    private boolean isFirstResume = true;

    private interface ThirdConstants {
        String TWITTER_AUTH_URL = "https://api.twitter.com/oauth/authenticate";
        String TWITTER_AUTH_USERID = "user_id";
        String TWITTER_AUTH_TOKEN = "oauth_token";
        String TWITTER_AUTH_TOKEN_SECRET = "oauth_token_secret";
        String TWITTER_AUTH_VERIFIER= "oauth_verifier";
    }

    protected TwitterLoginStrategy(Activity activity, LoginType loginType, PreLoginListener listener) {
        super(activity, loginType, listener);
        this.mActivity = activity;
        goShare = false;
        mHandler = HandlerFactory.get(ThirdAuthHandler.class);
        if (activity != null) {
            // The observer is keyed by the activity's class name. It forwards activity results,
            // resume and destroy into this strategy.
            mActivityLifeCycleObserver = new ActivityLifeCycleObserver(activity.getClass().getName()) {
                @Override
                protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                    handleActivityResult(requestCode, resultCode, data);
                    super.onActivityResult(requestCode, resultCode, data);
                }

                @Override
                protected void onResume() {
                    // Success is reported only on a resume after the first one while goShare is
                    // true, that is, when the user returns from the share screen.
                    if (goShare && !isFirstResume) {
                        goShare = false;
                        mActionListener.onResult(true, 0, null);
                    }
                    isFirstResume = false;
                }

                @Override
                protected void onDestroy() {
                    // Removes itself so the runtime keeps no observer for a destroyed activity.
                    if (mActivityLifeCycleObserver != null) {
                        SDKRuntime.getInstance().deleteObserver(mActivityLifeCycleObserver);
                    }
                }
            };
        }
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TWITTER_REQUEST_CODE) {
            // A cancelled auth page ends the login with -20. Result codes other than OK and
            // CANCELED produce no notification.
            if (resultCode == Activity.RESULT_CANCELED) {
                notifyPreLoginFinish(false, -20, mLocalLoginInfo);
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                LLog.d(TAG, "onActivityResult: OK");
                // With a callback such as "...?oauth_token=T&oauth_verifier=V" and a non-empty
                // saved secret, the check passes. If either parameter or the secret is missing,
                // the result is 10026300. A result without extra_callback gives 10026301.
                if (data.hasExtra("extra_callback")) {
                    String callbackUrl = data.getStringExtra("extra_callback");
                    LLog.d(TAG, "callbackUrl received");
                    Uri uri = Uri.parse(callbackUrl);
                    if (!uri.getQueryParameterNames().contains(ThirdConstants.TWITTER_AUTH_VERIFIER)
                            || !uri.getQueryParameterNames().contains(ThirdConstants.TWITTER_AUTH_TOKEN)
                            || TextUtils.isEmpty(oAtuhTokenSecret)) {
                        notifyPreLoginFinish(false, 10026300, mLocalLoginInfo);
                        LLog.reportThirdErrorLog("login_twitter", String.valueOf(10026300), "");
                        return;
                    }
                    String verifier = uri.getQueryParameter(ThirdConstants.TWITTER_AUTH_VERIFIER);
                    String token= uri.getQueryParameter(ThirdConstants.TWITTER_AUTH_TOKEN);
                    // startAuthrActivity removed this observer before opening the page. Without
                    // adding it back, the user-id response would not reach onSuccess.
                    SDKRuntime.getInstance().addObserver(mThirdAuthObserver);
                    mHandler.getTwitterUserId(verifier, token, oAtuhTokenSecret);
                } else {
                    notifyPreLoginFinish(false, 10026301, mLocalLoginInfo);
                    LLog.reportThirdErrorLog("login_twitter", String.valueOf(10026301), "");
                }
            }
        } else if (requestCode == TWIITER_SHARE_CODE) {
            // A null result from the image picker is reported as a failed share.
            if (data != null) {
                Uri uri = data.getData();
                String filePath = BitmapUtils.getRealPathFromUri(getActivity(), uri);
                // Uses the shareText that share() saved before it opened the picker.
                sharePhoto(getActivity(), shareText, filePath);
            } else {
                mActionListener.onResult(false, -1, null);
                LLog.reportThirdErrorLog("share_twitter", String.valueOf(-1), "");
            }
        }
    }

    @Override
    public String getLoginName() {
        Activity act = getActivity();
        if (act != null) {
            return act.getResources().getString(R.string.lilith_sdk_twitter_login_name);
        }
        // Falls back to the base name when there is no activity to read resources from.
        return super.getLoginName();
    }

    @Override
    public Map<String, String> getLoginInfo(){
        return mLocalLoginInfo;
    }

    @Override
    protected void doPreLogin(Map<String, String> param) {
        // The lifecycle observer is added here, passing 1 as the extra argument. It stays
        // registered until notifyPreLoginFinish or onDestroy removes it.
        SDKRuntime.getInstance().addObserver(mActivityLifeCycleObserver, 1);
        if (param != null) {
            mLocalLoginInfo.putAll(param);
        }

        // With no activity the login fails at once with -1, before any token request is made.
        if (getActivity() == null) {
            notifyPreLoginFinish(false, -1, mLocalLoginInfo);
        } else {
            SDKRuntime.getInstance().addObserver(mThirdAuthObserver);
            mHandler.getTwittwerToken();
        }
    }

    @Override
    protected void notifyPreLoginFinish(boolean pass, int errorCode, Map<String, String> result) {
        // Every finish, success or failure, removes the lifecycle observer, so later activity
        // results are no longer routed here.
        if (mActivityLifeCycleObserver != null) {
            SDKRuntime.getInstance().deleteObserver(mActivityLifeCycleObserver);
        }
        super.notifyPreLoginFinish(pass, errorCode, result);
    }

    private final ThirdAuthObserver mThirdAuthObserver = new ThirdAuthObserver() {
        @Override
        protected void onSuccess(Map<String, String> lastParam, JSONObject jsonObject) {
            try {
                // user_id tells the two responses apart: present means the final user-id response,
                // absent means the request-token response.
                if (jsonObject.has(ThirdConstants.TWITTER_AUTH_USERID)) {
                    String authToken = jsonObject.optString(ThirdConstants.TWITTER_AUTH_TOKEN);
                    String twitterUserId = jsonObject.optString(ThirdConstants.TWITTER_AUTH_USERID);
                    String userSecrect = jsonObject.optString(ThirdConstants.TWITTER_AUTH_TOKEN_SECRET);
                    mLocalLoginInfo.put("player_id", twitterUserId);
                    // Token and secret are joined with "|_|", so "abc" and "xyz" give "abc|_|xyz".
                    // The same value goes into both the login info and mExtraInfo.
                    mLocalLoginInfo.put("pass", authToken + "|_|" + userSecrect);
                    mExtraInfo.putString("third_party_open_id", twitterUserId);
                    mExtraInfo.putString("third_party_access_token", authToken + "|_|" + userSecrect);
                    // Removed before finishing so no later response is handled by a completed
                    // login.
                    SDKRuntime.getInstance().deleteObserver(mThirdAuthObserver);
                    notifyPreLoginFinish(true, 0, mLocalLoginInfo);
                } else {
                    String oAuthToken = jsonObject.optString(ThirdConstants.TWITTER_AUTH_TOKEN);
                    oAtuhTokenSecret = jsonObject.optString(ThirdConstants.TWITTER_AUTH_TOKEN_SECRET);
                    // For token "T" this yields TWITTER_AUTH_URL + "?oauth_token=T". The token is
                    // inserted without URL encoding.
                    String url = String.format("%s?%s=%s", ThirdConstants.TWITTER_AUTH_URL, ThirdConstants.TWITTER_AUTH_TOKEN, oAuthToken);
                    startAuthrActivity(mActivity, url, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onFail(Map<String, String> lastParam, int retCode) {
            // The handler's failure code is passed through unchanged. Removed like onSuccess does,
            // so the failed login hears no later response.
            SDKRuntime.getInstance().deleteObserver(mThirdAuthObserver);
            notifyPreLoginFinish(false, retCode, mLocalLoginInfo);
        }
    };

    /**
     * Does nothing when the url is empty or the activity is null. Otherwise it removes the auth
     * observer before opening the page, which is why handleActivityResult adds it back.
     */
    public void startAuthrActivity(Activity ctx, String url, String title) {
        if (!TextUtils.isEmpty(url) && ctx != null) {
            Intent intent = new Intent(ctx, AuthWebActivity.class);
            intent.putExtra("extra_url", url);
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("extra_title", title);
            }
            SDKRuntime.getInstance().deleteObserver(mThirdAuthObserver);
            ctx.startActivityForResult(intent, TWITTER_REQUEST_CODE);
        }
    }

    private ActionListener mActionListener;

    @Override
    public void doAction(int action, Bundle bundle, ActionListener listener) {
        mActionListener = listener;

        // Action 10 shares a photo and 11 shares text. Any other action fails at once with -1.
        switch (action) {
            case 10:
            case 11:
                share(action, bundle);
                break;
            default:
                if (listener != null)
                    listener.onResult(false, -1, null);
        }
    }

    private String shareText;
    private void share(int action, Bundle bundle) {
        // Reset first so a flag left from an earlier share cannot trigger a success report. The
        // share paths below set it again just before a screen opens.
        goShare = false;
        // The share result arrives through the lifecycle observer (picker result, return from
        // the share screen), so it listens from here on; the next resume is the return.
        SDKRuntime.getInstance().addObserver(mActivityLifeCycleObserver, 1);
        isFirstResume = false;
        if (action == 10) {
            shareText = bundle.getString("share_text");
            String filePath = bundle.getString("share_file_path");
            // An empty path opens the picker instead. The flow continues in handleActivityResult
            // under TWIITER_SHARE_CODE.
            if (filePath == null || filePath.length() == 0) {
                //选择照片入口
                BitmapUtils.startImagePicker(getActivity(), TWIITER_SHARE_CODE);
            } else {
                sharePhoto(getActivity(), shareText,filePath);
            }
        } else {
            String text = bundle.getString("share_text");
            // For text, success comes later from onResume, and failure comes right away from a
            // false return.
            goShare = true;
            if (!TwitterShareHelper.getInstance().shareTextOnTwitter(getActivity(), text)) {
                goShare = false;
                mActionListener.onResult(false, -1, null);
            }
        }
    }

    private void sharePhoto(Context context, String text, String filePath) {
        goShare = true;
        // Cleared when the helper returns false, so the next resume does not report success for a
        // screen that never opened.
        if (!TwitterShareHelper.getInstance().sharePhotoOnTwitter(context, text, filePath)) {
            goShare = false;
            mActionListener.onResult(false, -1, null);
        }
    }
}
