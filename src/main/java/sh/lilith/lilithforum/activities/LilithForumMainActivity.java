/*
 * Hosts the forum page full screen and acts as the presenter's view. onCreate fixes the
 * orientation and builds the web view with its clients and three script interfaces. It then
 * creates the presenter and asks it to load the page_url extra. Lifecycle calls pass to the
 * presenter and WebManager: start and stop resume and release the page session, and destroy tears
 * both down. Activity and permission results are forwarded to the bridge, the presenter's chooser
 * and PermissionCheck.
 */
package sh.lilith.lilithforum.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import sh.lilith.lilithforum.ActivityHelper;
import sh.lilith.lilithforum.CommonUtil;
import sh.lilith.lilithforum.ContextHelper;
import sh.lilith.lilithforum.ForumBridge;
import sh.lilith.lilithforum.ForumCallbackHelper;
import sh.lilith.lilithforum.ForumManager;
import sh.lilith.lilithforum.ForumPresenterImpl;
import sh.lilith.lilithforum.ForumViewClient;
import sh.lilith.lilithforum.ForumWebClient;
import sh.lilith.lilithforum.R;
import sh.lilith.lilithforum.WebCreatorBuilder;
import sh.lilith.lilithforum.WebManager;
import sh.lilith.lilithforum.common.web.IForumView;
import sh.lilith.lilithforum.common.web.IOrientation;
import sh.lilith.lilithforum.common.web.IWebCreator;
import sh.lilith.lilithforum.utils.NotchUtils;
import sh.lilith.lilithforum.utils.PermissionCheck;
import sh.lilith.lilithforum.webview.JSParamsHelper;

public class LilithForumMainActivity extends FullScreenActivity implements IForumView, IOrientation {
    public static final String TAG = "LilithForumMainActivity";

    public ForumPresenterImpl presenter;
    public WebManager webManager;
    public FrameLayout webViewContainer;
    public ForumBridge forumBridge;

    /**
     * The ActivityInfo orientation constant passed to startLoad; in ROTATABLE mode it may reflect the
     * device configuration without having been requested.
     */
    public int currentOrientation;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextHelper.wrap(newBase));
    }

    @Override
    public int getCurrentOrientation() {
        return currentOrientation;
    }

    @Override
    public WebView getWebView() {
        return webManager.getWebView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        forumBridge.onActivityResult(this, requestCode, resultCode, resultIntent);
        // Both receive every result; each chooser acts only on its own request code.
        presenter.handleActivityResult(this, requestCode, resultCode, resultIntent);
    }

    @Override
    public void setOrientation(int orientation) {
        currentOrientation = orientation;
        setRequestedOrientation(orientation);
        // remember the orientation for the next launch
        getSharedPreferences(LilithForumMainActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putInt(CommonUtil.SP_KEY_LAST_USER_ORIENTATION, orientation)
                .apply();
        // The notch check's result and this orientation are kept in static PermissionCheck fields,
        // shared by everything that reads them.
        NotchUtils.checkNotch(this, notch -> {
            PermissionCheck.notchInfo = notch;
            PermissionCheck.orientation = orientation;
        });
    }

    private void initOrientation() {
        // LANDSCAPE and PORTRAIT modes always lock the screen; ROTATABLE restores the user's last
        // choice.
        switch (ForumManager.getInstance().getOrientationMode()) {
            case LANDSCAPE:
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case PORTRAIT:
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ROTATABLE:
                SharedPreferences sp = getSharedPreferences(LilithForumMainActivity.class.getName(), Context.MODE_PRIVATE);
                // restore the orientation the user chose last time
                int savedOrientation = sp.getInt(CommonUtil.SP_KEY_LAST_USER_ORIENTATION, -1);
                if (savedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (savedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    // With no saved choice the rotation stays unlocked and only the current
                    // configuration is recorded, so the next launch is decided by whatever
                    // setOrientation saves later.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // no setOrientation call here
                        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
                break;
        }
    }

    /**
     * 初始化 webview
     */
    private void initWebView() {
        // The creator's web view is shared: ForumBridge wraps it and WebManager is built on it, so
        // both act on one page.
        IWebCreator creator = new WebCreatorBuilder(this, webViewContainer).create();

        forumBridge = new ForumBridge(this, creator.getWebView(), this);
        webManager = new WebManager.Builder(this)
                .setWebCreator(creator)
                .setWebClient(new ForumWebClient())
                .setChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onShowFileChooser(final WebView webView,
                                                     final ValueCallback<Uri[]> callback,
                                                     FileChooserParams fileChooserParams) {
                        Log.d(TAG, "onShowFileChooser");
                        // Returning true commits the activity to calling callback; UriImageChooser
                        // does so even on denial or cancel.
                        presenter.handleFileChooser(LilithForumMainActivity.this, callback);
                        return true;
                    }
                })
                .setViewClient(new ForumViewClient(creator.getProgressBar()))
                .addJavascriptInterface(new ForumCallbackHelper(this), ForumCallbackHelper.getHelperName())
                .addJavascriptInterface(JSParamsHelper.getInstance(), JSParamsHelper.getJavaScriptName())
                .addJavascriptInterface(forumBridge, ForumBridge.getTag())
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish only schedules closing; the setup below still runs, so onDestroy finds the
        // presenter and WebManager it uses.
        if (savedInstanceState != null) {
            finish();
        }

        // The orientation is set before the layout is inflated and before currentOrientation is
        // passed to startLoad.
        initOrientation();
        setContentView(R.layout.activity_forum_main);
        ForumManager.getInstance().trackActivity(this);
        ActivityHelper.setup(this);
        webViewContainer = findViewById(R.id.lilith_forum_content);
        // The web view must exist before attach, which registers receivers on view.getWebView(),
        // and that call reads webManager.
        initWebView();

        presenter = new ForumPresenterImpl(this);
        presenter.attach(this);

        String url = getIntent().getStringExtra("page_url");
        // The page_url extra may be absent; startLoad then falls back to the saved server URL.
        presenter.startLoad(this, url, currentOrientation);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the page session whenever the activity leaves the screen; onStart restarts it.
        presenter.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ForumManager.getInstance().removeActivity(this);
        // Receivers are unregistered and GameMessenger is stopped before the web view itself is
        // destroyed.
        presenter.destroy(this);
        webManager.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        webManager.onPause();
    }

    @Override
    public void onLoadWebPage(String url) {
        webManager.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        webManager.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.resume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is also handed to PermissionCheck together with this activity.
        PermissionCheck.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first and leaves the activity only when no history is left.
        if (webManager.canGoBack()) {
            webManager.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
