package sh.lilith.lilithforum.common.upload;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galnotra.sdk.httpkit.HostOverride;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import sh.lilith.lilithforum.ForumSession;
import sh.lilith.lilithforum.ImageSaver;
import sh.lilith.lilithforum.ThreadHelper;

/**
 * Uploads a picked image for the forum page: a multipart POST to the page's upload URL with the
 * page's fields and the image as "file". The server's JSON answer (error_code 0 = done) goes to
 * the callback on the main thread, null when the upload fails.
 */
public class ImageUploadManager {
    private static final ImageUploadManager INSTANCE = new ImageUploadManager();

    public interface Callback {
        void onResult(JSONObject result);
    }

    public static ImageUploadManager getInstance() {
        return INSTANCE;
    }

    public void upload(String host, String paramsJson, Uri file, Callback callback) {
        ThreadHelper.runOnBackground(() -> {
            JSONObject result = null;
            try {
                result = post(host, new JSONObject(paramsJson), file);
            } catch (Exception e) {
                Log.e("ImageUploadManager", "upload to " + host, e);
            }
            JSONObject answer = result;
            ThreadHelper.runOnMainThread(() -> callback.onResult(answer));
        });
    }

    private static String typeOf(Context context, Uri file) {
        try {
            return context.getContentResolver().getType(file);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JSONObject post(String host, JSONObject params, Uri file) throws Exception {
        Context context = ForumSession.getInstance().appContext;
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(HostOverride.rewrite(host)).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                            + params.get(key) + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                if (file != null) {
                    String name = file.getLastPathSegment();
                    String type = typeOf(context, file);
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                            + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = context.getContentResolver().openInputStream(file)) {
                        out.write(ImageSaver.readAll(in));
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(ImageSaver.readAll(in), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
