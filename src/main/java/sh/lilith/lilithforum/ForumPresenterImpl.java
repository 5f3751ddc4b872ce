/*
 * Decides which forum page its view loads and runs the helpers around that page. attach creates
 * the page session and receiver registrar and starts GameMessenger; resume, release and destroy
 * use those objects, so attach must come first. startLoad reads the saved server settings and
 * picks the URL that loadUrl builds and hands to the view. File-chooser calls and activity results
 * pass to the UriImageChooser.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import sh.lilith.lilithforum.common.web.IForumPresenter;
import sh.lilith.lilithforum.common.web.IForumView;

public class ForumPresenterImpl implements IForumPresenter {
    public static final String TAG = "ForumPresenterImpl";
    public static final String SP_KEY_SERVER_URL = "lilith_forum_sp_param_server_url";
    public static final String SP_KEY_ACCESS_TYPE = "lilith_forum_sp_param_access_type";
    public static final String SP_KEY_GAME_SERVER = "lilith_forum_sp_param_game_server";

    public ReceiverRegistrar receiverRegistrar;
    /**
     * Set by the first accepted load and never cleared here, so a presenter loads at most one
     * page.
     */
    public boolean loading = false;
    public final IForumView view;
    public final UriImageChooser imageChooser = new UriImageChooser();
    public String serverUrl;
    public String accessType;
    public String gameServer;

    public ForumPresenterImpl(IForumView view) {
        this.view = view;
    }

    public void loadUrl(Activity activity, String url, int orientation) {
        if (!TextUtils.isEmpty(url) && !loading) {
            loading = true;
            String realUrl = CommonUtil.buildForumUrl(activity, url, accessType, gameServer, orientation);

            Log.d(TAG, "load url " + realUrl);
            view.onLoadWebPage(realUrl);
        }
    }

    public WebSession pageSession;

    public void release() {
        ForumManager.getInstance().quickLogin();
        pageSession.stop();
    }

    @Override
    public void startLoad(Activity activity, String url, int orientation) {
        // The preferences file is named after the runtime activity class, so the keys must be
        // saved under that name to be found.
        SharedPreferences sp = activity.getSharedPreferences(activity.getClass().getName(), Context.MODE_PRIVATE);
        String serverUrl = sp.getString(SP_KEY_SERVER_URL, null);

        if (!TextUtils.isEmpty(serverUrl)) {
            this.serverUrl = serverUrl;
            this.accessType = sp.getString(SP_KEY_ACCESS_TYPE, "");
            this.gameServer = sp.getString(SP_KEY_GAME_SERVER, "");

            Log.d(TAG, "startLoad " + url + ", " + serverUrl);
            if (url != null && url.length() > 0 && isOnServer(url, serverUrl)) {
                // prefer the requested page when it is on the saved server
                loadUrl(activity, url, orientation);
            } else {
                // A missing page URL, or one on another server, falls back to the saved server
                // URL.
                loadUrl(activity, serverUrl, orientation);
            }
        } else {
            view.onLoadWebPage(null);
        }
    }

    private static boolean isOnServer(String url, String serverUrl) {
        // Cheap substring test first; the parsed host, scheme and port must then match as well.
        if (!url.contains(serverUrl)) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri server = Uri.parse(serverUrl);
        // A bare host parses with no host because it has no scheme; the "//" prefix makes it a
        // network-path reference whose authority is that host.
        if (server.getHost() == null) {
            server = Uri.parse("//" + serverUrl);
        }
        String pageHost = page.getHost();
        String serverHost = server.getHost();
        if (pageHost == null || serverHost == null || !pageHost.equalsIgnoreCase(serverHost)) {
            return false;
        }
        // Schemes are compared only when the server value has one, so a scheme-less server matches
        // both http and https pages.
        if (server.getScheme() != null
                && (page.getScheme() == null || !page.getScheme().equalsIgnoreCase(server.getScheme()))) {
            return false;
        }
        // getPort is -1 when no port is written, so a page with port 8080 never matches a server
        // value without a port.
        return page.getPort() == server.getPort();
    }

    public void destroy(Activity activity) {
        GameMessenger.getInstance().stop();
        // remove receiver
        receiverRegistrar.unregister(activity);
    }

    public void attach(Activity activity) {
        pageSession = new WebSession();

        receiverRegistrar = new ReceiverRegistrar();
        receiverRegistrar.register(activity, view.getWebView());

        GameMessenger.getInstance().start();
    }

    public void resume() {
        pageSession.start();
    }

    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent resultIntent) {
        imageChooser.onActivityResult(activity, requestCode, resultCode, resultIntent);
    }

    public void handleFileChooser(Activity activity, final ValueCallback<Uri[]> callback) {
        imageChooser.choose(activity, callback);
    }
}
