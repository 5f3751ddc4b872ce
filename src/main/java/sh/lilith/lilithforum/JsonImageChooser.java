/*
 * Lets page scripts pick images and returns their details as JSON. chooseFiles clears earlier
 * picks, asks for storage permission and, if it is granted, starts the chooser under request code
 * 20001 with the given callback. onActivityResult hands that request's result to buildResult.
 * buildResult records the picked URIs and reports width, height, size, extension and URI for each
 * through the inherited resultCallback.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithforum.common.web.BaseImageChooser;

public class JsonImageChooser extends BaseImageChooser<JSONObject> {
    /**
     * Keyed by the decoded URI string, so picking the same URI twice keeps one entry; only
     * chooseFiles clears it.
     */
    public final Map<String, Uri> selectedUris = new HashMap<>();

    public void chooseFiles(final Activity activity, final ImageResultCallback<JSONObject> callback) {
        selectedUris.clear();
        ForumManager.requestPermissions(activity, 2003, CommonUtil.getStoragePermissions(), (requestCode, grantResults) -> {
            // On denial nothing is started and the callback gets selected false, as on a cancel.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startChooser(activity, 20001, callback);
            } else {
                resultCallback = callback;
                buildResult(activity, null);
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(activity, requestCode, resultCode, resultIntent);
        if (requestCode == 20001) {
            buildResult(activity, resultIntent);
        }
    }

    private void buildResult(Activity activity, Intent resultIntent) {
        JSONObject result = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            // Only whether an intent is present decides "selected"; the result code isn't
            // consulted.
            if (resultIntent == null) {
                data.put("selected", false);
            } else {
                ClipData clipData = resultIntent.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        selectedUris.put(Uri.decode(uri.toString()), uri);
                    }
                } else {
                    Uri uri = resultIntent.getData();
                    if (uri != null) {
                        selectedUris.put(Uri.decode(uri.toString()), uri);
                    }
                }

                JSONArray files = new JSONArray();
                // Iterates in HashMap order, so files come out in no fixed order.
                for (String key : selectedUris.keySet()) {
                    Uri uri = selectedUris.get(key);
                    JSONObject object = new JSONObject();
                    String fileName = ImageSaver.getFileName(activity, uri);
                    Pair<Long, ImageSize> sizeAndLength = ImageSaver.getImageInfo(uri);
                    object.put("width", sizeAndLength.second.width);
                    object.put("height", sizeAndLength.second.height);
                    object.put("size", sizeAndLength.first);
                    int suffixIndex = fileName.lastIndexOf(".");
                    // Names without a dot get no ext_name field.
                    if (suffixIndex != -1) {
                        object.put("ext_name", fileName.substring(suffixIndex)
                                // 11_1_26_1.jpg?mode=16&imageType=ALL -> .jpg
                                .replaceAll("(\\.[0-9a-zA-Z]+).*$", "$1"));
                    }
                    // The page gets the decoded key back as uri, not the raw URI.
                    object.put("uri", key);
                    files.put(object);
                }
                data.put("files", files);
                data.put("selected", true);
            }
            // The callback receives {"data": {...}}, holding either selected false alone or files
            // plus selected true.
            result.put("data", data);

            resultCallback.onResult(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
