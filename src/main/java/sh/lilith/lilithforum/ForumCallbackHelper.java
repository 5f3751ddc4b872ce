/*
 * Lets the page decide whether the back action stays in the web view. GO_BACK_JS runs the page
 * router's goBack and reports its result to getGoBackResult under the name getHelperName returns.
 * A false result finishes the activity.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class ForumCallbackHelper {
    public static String GO_BACK_SCRIPT =
            "(window.lilith_native_router && window.lilith_native_router.goBack) ? window.lilith_native_router.goBack() : false";
    /**
     * void(0) leaves the javascript: URL with no value, so loading it doesn't replace the page.
     */
    public static String GO_BACK_JS =
            new StringBuilder("javascript:").append(getHelperName())
                    .append(".getGoBackResult(")
                    .append(GO_BACK_SCRIPT)
                    .append(");void(0);")
                    .toString();

    public final Activity activity;

    public ForumCallbackHelper(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void getGoBackResult(boolean goBackResult) {
        Log.e("getGoBackResult", "value = " + goBackResult);
        // A true result means the page handled back itself, so nothing happens.
        if (!goBackResult) {
            try {
                activity.finish();
                return;
            } catch (Exception e) {
                Log.e("ForumCallbackHelper", "Catch the NullPointException in FragmentActivity.onBackPressed");
                activity.finish();
                return;
            }
        }
    }

    public static String getHelperName() {
        return "LilithForumCallbackHelper";
    }
}
