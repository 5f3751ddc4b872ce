/*
 * Runs a third-party login through the Facebook SDK, and also offers photo, video, link and
 * game-request dialogs through the same strategy object. The constructor initializes the SDK when
 * needed, creates one CallbackManager and registers a lifecycle observer that forwards activity
 * results to it, so every login, share and game-request callback registered on that manager
 * arrives through onActivityResult. doPreLogin merges caller params, logs out any current session
 * and starts a read-permission login on the main thread; the FacebookCallback methods then fill
 * the login info from the access token or report a failure through notifyPreLoginFinish. doAction
 * stores one ActionListener that later share and token results are reported to.
 */
package com.galnotra.sdk.base.strategy.login.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.galnotra.sdk.R;
import com.galnotra.sdk.base.ActivityLifeCycleObserver;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.share.RemoteCallbackManager;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.BitmapUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.CommonToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own login callback: executePreLogin registers this instance on LoginManager, so
 * onSuccess, onCancel and onError below receive the login outcome.
 */
public class FacebookLoginStrategy extends BaseLoginStrategy implements FacebookCallback<LoginResult> {

    private static final String TAG = "FacebookLoginStrategy";

    /**
     * Read permissions requested on every login attempt.
     */
    private static final List<String> PERMISSIONS =
            Arrays.asList("public_profile", "user_friends", "email");

    /**
     * Returned live by getLoginInfo and passed to every notifyPreLoginFinish call; it gathers
     * caller params plus player_id and pass on success, and is never cleared, so keys from an
     * earlier login stay until overwritten.
     */
    private final Map<String, String> mLocalLoginInfo = new HashMap<>();
    /**
     * Shared by the login callback and every share or game-request dialog; it only receives
     * results while the lifecycle observer forwards them.
     */
    private CallbackManager mCallbackManager;

    /**
     * Replaced on every doAction call; dialog callbacks read it when they fire, so a late result
     * goes to whichever listener is current at that moment.
     */
    private ActionListener mActionListener;

    /**
     * Request code given to the image picker and matched in onActivityResult to continue a photo
     * share.
     */
    private static final int REQUEST_FACEBOOK_SHARE_PHOTO = 1001;
    private static final int REQUEST_FACEBOOK_SHARE_VIDEO = 1002;
    /**
     * Written by facebookSharePhoto before the picker or loader starts and read later in
     * shareBitmapToFacebook as the post hashtag.
     */
    private String sharePhotoText = "";

    protected FacebookLoginStrategy(Activity activity, LoginType type, PreLoginListener listener) {
        super(activity, type, listener);
        if (activity != null) {
            // Initializes with the application context rather than the activity, and only when the
            // SDK is not yet initialized.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(SDKRuntime.getInstance().getApplicationContext());
            }
            mCallbackManager = CallbackManager.Factory.create();
            // The observer is keyed by the activity class name and forwards every activity result
            // to the callback manager.
            mActivityLifeCycleObserver = new ActivityLifeCycleObserver(activity.getClass().getName()) {
                @Override
                protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
                    if (mCallbackManager != null) {
                        try {
                            // Failures are logged rather than rethrown so the photo-picker branch
                            // below still runs.
                            mCallbackManager.onActivityResult(requestCode, resultCode, data);
                        } catch (Exception e) {
                            if (mType != null) {
                                LLog.re(mType.name(), "callback handle failed...", e);
                            }
                        }
                    }

                    // Decoding the picked image runs on the short-task executor, off the main
                    // thread; if it yields null, shareBitmapToFacebook reports -20 to the
                    // listener.
                    if (requestCode == REQUEST_FACEBOOK_SHARE_PHOTO) {
                        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bitmap = BitmapUtils.handleImagePickResult(
                                                FacebookLoginStrategy.this.getActivity(), data);
                                        shareBitmapToFacebook(bitmap);
                                    }
                                });
                    }
                }

                @Override
                protected void onDestroy() {
                    // Unregisters itself when the activity is destroyed so results stop being
                    // forwarded.
                    if (mActivityLifeCycleObserver != null) {
                        SDKRuntime.getInstance().deleteObserver(mActivityLifeCycleObserver);
                    }
                }
            };
            // From here until destroy or the end of pre-login, activity results reach
            // mCallbackManager.
            SDKRuntime.getInstance().addObserver(mActivityLifeCycleObserver, 1);
        }
    }

    @Override
    public Map<String, String> getLoginInfo() {
        // Returns the live map, so callers see later additions such as player_id and pass.
        return mLocalLoginInfo;
    }


    @Override
    protected void doPreLogin(Map<String, String> loginParams) {
        // Null params are allowed; the map then keeps only what it already holds.
        if (loginParams != null) {
            mLocalLoginInfo.putAll(loginParams);
        }

        // 已有token时先登出
        if (AccessToken.getCurrentAccessToken() != null) {
            // Clears the current session so the login below starts without a current token.
            LoginManager.getInstance().logOut();
        }

        executePreLogin();
    }

    /**
     * Used by getFacebookToken with true, to force a fresh login even when a token exists.
     */
    private void executePreLogin(boolean logoutFirst) {
        if (logoutFirst) {
            LoginManager.getInstance().logOut();
        }
        executePreLogin();
    }

    /**
     * Registers this callback again on each call, then posts the login to the main looper so it
     * runs on the UI thread whatever thread called it; if the activity is gone by then, no login
     * starts and no callback fires.
     */
    private void executePreLogin() {
        // 回调
        LoginManager.getInstance().registerCallback(mCallbackManager, this);

        // 登录
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity != null) {
                    LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
                }
            }
        });
    }

    @Override
    public void doAction(int actionType, Bundle params, ActionListener actionListener) {
        // Action 5 also resets mStrategyType to -1 before dispatch.
        if (actionType == 5) {
            // 重置策略
            mStrategyType = -1;
        }

        // Stored before the switch, so even an unknown action type replaces the previous listener.
        mActionListener = actionListener;
        switch (actionType) {
            case 5:
                getFacebookToken();
                break;
            case 10:
                facebookSharePhoto(params);
                break;
            case 11:
                facebookShareLink(params);
                break;
            case 13:
                facebookShareVideo(params);
                break;
            case 3:
                facebookGameRequest(params);
                break;
            // Unknown action types are answered right away with failure code -1.
            default:
                if (actionListener != null) {
                    actionListener.onResult(false, -1, null);
                }
        }
    }

    /**
     * 当前token数据访问已过期时直接返回其数据, 否则登出后重新登录
     * */
    private void getFacebookToken() {
        // Only a current token whose data access has expired takes the first branch.
        AccessToken tk = AccessToken.getCurrentAccessToken();
        if (tk != null && tk.isDataAccessExpired()) {
            Bundle data = new Bundle();
            data.putString("token", tk.getToken());
            data.putString("application_id", tk.getApplicationId());
            data.putString("user_id", tk.getUserId());
            data.putString("graph_domain", tk.getGraphDomain());
            if (mActionListener != null) {
                mActionListener.onResult(true, 0, data);
            }
        } else {
            // Otherwise a fresh login runs; on success loginWithToken answers mActionListener with
            // token, application_id, user_id and graph_domain, while onCancel and onError answer
            // -20 or the error code.
            executePreLogin(true);
        }
    }

    /**
     * Once an activity exists, params must be non-null, since it is read without a check.
     */
    private void facebookShareVideo(Bundle params) {
        final Activity activity = getActivity();
        if (activity == null) {
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
        } else {
            // When the share dialog cannot show video, a toast asks for an update and the listener
            // gets -1.
            if (ShareDialog.canShow(ShareVideoContent.class)) {
                String filePath = params.getString("share_file_path");
                if (TextUtils.isEmpty(filePath)) {
                    Log.e(TAG, "facebookShareVideo: FilePath is empty");
                } else {
                    File file = new File(filePath);
                    // A missing file or a directory path falls through to the -1 report at the
                    // end.
                    if (file.exists() && !file.isDirectory()) {
                        ShareVideoContent shareVideoContent =
                                new ShareVideoContent.Builder()
                                        .setVideo(
                                                new ShareVideo.Builder().setLocalUrl(Uri.fromFile(file)).build())
                                        .build();
                        // Success, cancel and error arrive through the callback set up in
                        // createShareDialog.
                        ShareDialog shareDialog = createShareDialog();
                        shareDialog.show(shareVideoContent);
                        return;
                    }
                }
            } else {
                // show toast
                CommonToast.makeCommonText(activity,
                        R.string.lilith_sdk_facebook_login_require_update, Toast.LENGTH_SHORT)
                        .showAtCenter();
            }
            // Reached after the update toast, an empty path or a missing file.
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
        }
    }

    @Override
    protected void onActionReAuth(boolean success, int errCode, int actionType, Bundle data) {
        // The action_callback_key in data names the remote callback stored in
        // RemoteCallbackManager that must be answered.
        super.onActionReAuth(success, errCode, actionType, data);
        String actionCallbackKey = null;
        if (data != null) {
            actionCallbackKey = data.getString("action_callback_key");
        }

        switch (actionType) {
            // For action 1, a successful re-auth hands the stored remote callback to queryFriends
            // on manager 1; a failed one answers that callback with errCode and an empty bundle.
            case 1:
                if (success) {
                    // 触发请求
                    FacebookLoginManager loginManager = (FacebookLoginManager) SDKRuntime.getInstance().getManager(1);
                    loginManager.queryFriends(RemoteCallbackManager.getInstance().popRemoteCallback(actionCallbackKey));
                } else {
                    RemoteCallbackManager.getInstance().callbackRemote(actionCallbackKey, false, errCode, new Bundle());
                }
                break;
            default:
                break;
        }
    }

    /********************************************** Listener 回调 *****************************************************/
    @Override
    public void onSuccess(LoginResult loginResult) {
        // Success needs both a result and its access token; anything else ends pre-login with
        // error code 10026201.
        if (loginResult != null) {
            AccessToken accessToken = loginResult.getAccessToken();
            if (accessToken != null) {
                // callback
                loginWithToken(accessToken);
                return;
            }
        }
        notifyPreLoginFinish(false, 10026201, mLocalLoginInfo);
    }

    @Override
    public void onCancel() {
        // Cancel reports -20 to both the action listener, used when action 5 forced a login, and
        // the pre-login flow.
        if (mActionListener != null) {
            mActionListener.onResult(false, -20, null);
        }
        notifyPreLoginFinish(false, -20, mLocalLoginInfo);
    }

    @Override
    public void onError(FacebookException e) {
        // The SDK error is logged and reported, then the same code 10026200 goes to the listener
        // and the pre-login flow.
        if (null != e) {
            LLog.re("FB_Login_err", "errorCode = " + e.getLocalizedMessage());
            LLog.reportThirdErrorLog("login_facebook", String.valueOf(10026200), e.getMessage());
        }
        if (mActionListener != null) {
            mActionListener.onResult(false, 10026200, null);
        }
        notifyPreLoginFinish(false, 10026200, mLocalLoginInfo);
    }

    @Override
    protected void notifyPreLoginFinish(boolean success, int errCode, Map<String, String> loginInfo) {
        // The observer is removed before the base notification, so after any login outcome this
        // observer no longer forwards activity results.
        SDKRuntime.getInstance().deleteObserver(mActivityLifeCycleObserver);
        super.notifyPreLoginFinish(success, errCode, loginInfo);
    }

    private ShareDialog createShareDialog() {
        // A new dialog per share, registered on the shared manager; success reports 0, cancel
        // reports -20 with an error_msg, error reports -1 with the localized message when it is
        // not empty.
        ShareDialog shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (mActionListener != null) {
                    mActionListener.onResult(true, 0, null);
                }
            }

            @Override
            public void onCancel() {
                Log.w(TAG, "onCancel: ");
                if (mActionListener != null) {
                    Bundle data = new Bundle();
                    data.putString("error_msg", "User canceled");
                    mActionListener.onResult(false, -20, data);
                }
            }

            @Override
            public void onError(FacebookException e) {
                if (null != e) {
                    Log.e(TAG, "onError: " + e);
                    LLog.re("Fb_Share_e", e.toString());
                    LLog.reportThirdErrorLog("share_facebook", String.valueOf(10026200), e.getMessage());
                }
                if (mActionListener != null) {
                    Bundle data = new Bundle();
                    String errorMsg = e.getLocalizedMessage();
                    if (!TextUtils.isEmpty(errorMsg)) {
                        data.putString("error_msg", errorMsg);
                    }
                    mActionListener.onResult(false, -1, data);
                }
            }
        });

        return shareDialog;
    }

    @Override
    public String getLoginName() {
        // Returns null when the activity is no longer available.
        Activity activity = getActivity();
        if (activity != null) {
            return activity.getString(R.string.lilith_sdk_facebook_login_name);
        }
        return null;
    }

    /**
     * A null bitmap, for example from a picker that returned nothing usable, is reported as -20.
     */
    private void shareBitmapToFacebook(final Bitmap postBitmap) {
        if (postBitmap == null) {
            if (mActionListener != null) {
                mActionListener.onResult(false, -20, null);
            }
            return;
        }

        // Posted to the main looper because callers reach this from the short-task executor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharePhoto photo = new SharePhoto.Builder().setBitmap(postBitmap).build();

                SharePhotoContent.Builder builder = new SharePhotoContent.Builder().addPhoto(photo);
                // The hashtag is set only when share_text was given and is not empty.
                if (!TextUtils.isEmpty(sharePhotoText)) {
                    builder.setShareHashtag(new ShareHashtag.Builder().setHashtag(sharePhotoText).build());
                }
                SharePhotoContent shareContent = builder.build();

                ShareDialog shareDialog = createShareDialog();
                shareDialog.show(shareContent);
                postBitmap.recycle();
            }
        });
    }

    private void facebookSharePhoto(Bundle params) {
        final Activity activity = getActivity();
        if (activity == null) {
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
        } else {
            // Reset to empty when share_text is absent so text from an earlier share does not
            // carry over.
            if (params.containsKey("share_text")) {
                sharePhotoText = params.getString("share_text");
            } else {
                sharePhotoText = "";
            }
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                final String filePath = params.getString("share_file_path");
                // Without a path the image picker opens; the share continues in onActivityResult
                // under REQUEST_FACEBOOK_SHARE_PHOTO.
                if (TextUtils.isEmpty(filePath)) {
                    // 调用选图流程
                    BitmapUtils.startImagePicker(activity, REQUEST_FACEBOOK_SHARE_PHOTO);
                    return;
                } else {
                    final File file = new File(filePath);
                    if (file.exists() && !file.isDirectory()) {

                        // The scaled bitmap is decoded off the main thread, then handed to
                        // shareBitmapToFacebook, which returns to the main thread.
                        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = BitmapUtils.getScaledBitmapSafely(filePath, getActivity());
                                shareBitmapToFacebook(bitmap);
                            }
                        });
                        return;
                    }
                }
            } else {
                // show toast
                Log.e(TAG, "facebookSharePhoto: can't share");
                CommonToast.makeCommonText(activity, R.string.lilith_sdk_facebook_login_require_update,
                        Toast.LENGTH_SHORT).showAtCenter();
            }
            // Reached after the update toast or when the file is missing or is a directory.
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
        }
    }

    private void facebookShareLink(Bundle params) {
        final Activity activity = getActivity();
        // A missing activity or params bundle fails at once with -1.
        if (activity == null || params == null) {
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
            return;
        }
        Uri shareUrl = null;
        // share_url is optional; a null value makes Uri.parse throw, which is caught and logged,
        // and a missing or failed URL is reported as -1.
        if (params.containsKey("share_url")) {
            try {
                shareUrl = Uri.parse(params.getString("share_url"));
            } catch (Exception e) {
                LLog.w(TAG, "facebookShareLink:", e);
            }
        }

        if (shareUrl == null) {
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
            return;
        }

        // When the check passes, the link dialog opens; otherwise a toast asks for an update and
        // the listener gets -1.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            final ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder()
                    .setContentUrl(shareUrl);

            createShareDialog().show(linkBuilder.build());

        } else {
            // show toast
            CommonToast.makeCommonText(activity, R.string.lilith_sdk_facebook_login_require_update,
                    Toast.LENGTH_SHORT).showAtCenter();

            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
        }
    }

    private void facebookGameRequest(Bundle params) {
        final Activity activity = getActivity();
        if (activity == null) {
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
            return;
        }

        if (params == null) {
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
            return;
        }

        // When the game-request dialog is unavailable, a toast asks for an update and the listener
        // gets -1.
        if (!GameRequestDialog.canShow()) {
            // show toast
            CommonToast.makeCommonText(activity, R.string.lilith_sdk_facebook_login_require_update,
                    Toast.LENGTH_SHORT).showAtCenter();

            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
            return;
        }

        // request_type_id is required; without it the request fails with -1.
        if (!params.containsKey("request_type_id")) {
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
            return;
        }

        // Builds the payload carried in the request's data field: req_id, optional ext, and the
        // pack name, app id and game id from SDKConfig; a JSONException is only printed, and
        // whatever keys were added are still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("req_id", params.getString("request_type_id"));
            if (params.containsKey("request_ext")) {
                jsonObject.put("ext", params.getString("request_ext"));
            }
            jsonObject.put("pack_name", SDKConfig.INSTANCE.getConfigParams().getPackName());
            jsonObject.put("app_id", SDKConfig.INSTANCE.getConfigParams().getAppId());
            jsonObject.put("game_id", SDKConfig.INSTANCE.getConfigParams().getGameId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GameRequestContent.Builder builder = new GameRequestContent.Builder()
                .setData(jsonObject.toString());

        // request_target_flag is a bit set: 3 sets both bits and means no filter, 1 gives
        // APP_USERS, 2 gives APP_NON_USERS, while 0, an absent key or 4 match no bit and fail with
        // -1.
        int filterFlag = 0;
        if (params.containsKey("request_target_flag")) {
            filterFlag = params.getInt("request_target_flag");
        }

        if ((filterFlag & 1) == 1
                && (filterFlag & 2) == 2) {
            // 同时包含应用用户和非应用用户时不设置过滤器
            builder.setFilters(null);
        } else if ((filterFlag & 1) == 1) {
            // 拉取应用用户
            builder.setFilters(GameRequestContent.Filters.APP_USERS);
        } else if ((filterFlag & 2) == 2) {
            // 拉取非应用用户
            builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        } else {
            // 非法过滤器 直接认为请求失败
            if (mActionListener != null) {
                mActionListener.onResult(false, -1, null);
            }
            return;
        }

        // Title and message are optional and are only set when their keys are present.
        if (params.containsKey("share_title")) {
            builder.setTitle(params.getString("share_title"));
        }

        if (params.containsKey("share_desc")) {
            builder.setMessage(params.getString("share_desc"));
        }

        GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
        // Success reports the recipient count, for example three recipients give
        // share_target_count 3 and a null list gives 0; a null result fails with -1.
        gameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                if (result != null && mActionListener != null) {
                    List<String> recipients = result.getRequestRecipients();
                    int targetCount = recipients == null ? 0 : recipients.size();

                    // call back
                    Bundle bundle = new Bundle();
                    bundle.putInt("share_target_count", targetCount);

                    mActionListener.onResult(true, 0, bundle);
                } else {
                    if (mActionListener != null) {
                        mActionListener.onResult(false, -1, null);
                    }
                }
            }

            @Override
            public void onCancel() {
                if (mActionListener != null) {
                    mActionListener.onResult(false, -20, null);
                }
            }

            @Override
            public void onError(FacebookException e) {
                // Errors are logged under the login type name and reported with code 10026200, but
                // the listener receives -1.
                if (mType != null) {
                    LLog.re(mType.name(), "fb game request error...", e);
                }
                LLog.reportThirdErrorLog("share_facebook", String.valueOf(10026200),
                        e != null ? e.getMessage() : "");

                if (mActionListener != null) {
                    mActionListener.onResult(false, -1, null);
                }
            }
        });

        gameRequestDialog.show(builder.build());
    }

    /**
     * Stores the user id as player_id and the token as pass in both the login map and mExtraInfo,
     * then finishes pre-login with success, which also removes the lifecycle observer.
     */
    private void loginWithToken(AccessToken token) {
        if (token != null) {
            final String userId = token.getUserId();
            final String loginToken = token.getToken();

            mLocalLoginInfo.put("player_id", userId);
            mLocalLoginInfo.put("pass", loginToken);

            mExtraInfo.putString("third_party_open_id", userId);
            mExtraInfo.putString("third_party_access_token", loginToken);
            notifyPreLoginFinish(true, 0, mLocalLoginInfo);

            // 打印 fb businessToken
            GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    try {
                        if (object != null && object.has("token_for_business")) {
                            String businessToken = object.getString("token_for_business");
                            LLog.re("sdk_business", "businessToken = " + businessToken);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            Bundle param = new Bundle();
            // Fields requested from the me endpoint; only token_for_business is read in the
            // callback.
            param.putString("fields", "id,name,token_for_business,email");
            request.setParameters(param);
            request.executeAsync();

            // Answers an action 5 caller with the same four token fields the login produced.
            if (mActionListener != null) {
                Bundle data = new Bundle();
                data.putString("token", token.getToken());
                data.putString("application_id", token.getApplicationId());
                data.putString("user_id", token.getUserId());
                data.putString("graph_domain", token.getGraphDomain());

                mActionListener.onResult(true, 0, data);
            }
        }
    }
}
