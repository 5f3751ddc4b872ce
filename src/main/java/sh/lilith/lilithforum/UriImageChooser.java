/*
 * Serves WebView file-chooser requests with picked image URIs. choose keeps the page's callback,
 * asks for storage permission and, if it is granted, starts the chooser under request code 20000.
 * onActivityResult turns that request's result into a Uri array. The pending callback receives it
 * once, as an empty array on denial, cancel or missing data.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import sh.lilith.lilithforum.common.web.BaseImageChooser;

public class UriImageChooser extends BaseImageChooser<Uri[]> {
    public static final String TAG = "ImageChooser";

    /**
     * Cleared after each delivery, so the page's callback gets at most one value.
     */
    public ValueCallback<Uri[]> pendingCallback = null;

    public void choose(final Activity activity, final ValueCallback<Uri[]> callback) {
        pendingCallback = callback;
        ForumManager.requestPermissions(activity, 2006, CommonUtil.getStoragePermissions(), (requestCode, grantResults) -> {
            // Only the first permission's result decides.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startChooser(activity, 20000, (result) -> {
                    Log.d(TAG, "onResult " + callback + ", data = " + result);
                    if (pendingCallback != null) {
                        // Null from handleResult, meaning cancel or no data, is delivered as an
                        // empty array.
                        pendingCallback.onReceiveValue(result == null ? new Uri[0] : result);
                        pendingCallback = null;
                    }
                });
            } else {
                Log.d(TAG, "onResult denied");
                if (pendingCallback != null) {
                    pendingCallback.onReceiveValue(new Uri[0]);
                    pendingCallback = null;
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(activity, requestCode, resultCode, resultIntent);
        // Every activity result arrives here; only code 20000 belongs to this chooser.
        if (requestCode == 20000) {
            Log.d(TAG, "onActivityResult " + resultIntent);
            handleResult(resultCode, resultIntent);
        }
    }

    private void handleResult(int resultCode, Intent intent) {
        Log.d(TAG, "resultCode = " + resultCode);
        Uri[] results = null;
        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                        Log.d(TAG, "result uri = " + results[i]);
                    }
                }
                // When the intent carries both, the single data URI replaces the clip-data list.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        // resultCallback is inherited from BaseImageChooser; results stays null unless the result
        // is RESULT_OK with an intent.
        if (resultCallback != null) {
            resultCallback.onResult(results);
        }
    }
}
