/*
 * Downloads a page image and inserts it into the MediaStore gallery, and reads the display name,
 * byte size and pixel size of a picked image. The gallery save needs the calling activity's
 * resolver, while getImageInfo uses the application context that ForumSession holds, so it needs
 * that context set first. readAll is shared by both paths to pull a whole stream into memory.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Pair;

import com.galnotra.sdk.httpkit.HostOverride;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Images of the forum page: saving a page image to the gallery, and facts of a picked image. */
public class ImageSaver {
    private static final String TAG = "ImageSaver";

    /** Downloads the image and adds it to the gallery (Pictures); false when either fails. */
    public static boolean saveImage(Activity activity, String url) {
        // Declared outside the try so the catch can delete the gallery row and the finally can
        // disconnect.
        HttpURLConnection connection = null;
        Uri row = null;
        ContentResolver resolver = activity.getContentResolver();
        try {
            // The opened address is HostOverride.rewrite(url), while the display name later comes
            // from the url as passed in.
            connection = (HttpURLConnection) new URL(HostOverride.rewrite(url)).openConnection();
            connection.setConnectTimeout(HttpTask.CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(HttpTask.READ_TIMEOUT_MS);
            // Any status other than 200 gives false before a gallery row exists; the finally still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            byte[] image = readAll(connection.getInputStream());
            String type = connection.getContentType();
            String name = Uri.parse(url).getLastPathSegment();
            ContentValues values = new ContentValues();
            // A URL ending in ".../pic.png" gives "pic.png"; one without a path segment gets
            // "forum_" plus the current milliseconds.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name == null ? "forum_" + System.currentTimeMillis() : name);
            // Only a Content-Type starting with "image/" is kept, so "text/html" or a missing
            // header is stored as "image/jpeg".
            values.put(MediaStore.Images.Media.MIME_TYPE, type != null && type.startsWith("image/") ? type : "image/jpeg");
            // RELATIVE_PATH exists from API 29; older versions insert the row without it.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(row)) {
                out.write(image);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "save " + url, e);
            // Removes the row inserted before the write failed, so no empty entry stays in the
            // gallery.
            if (row != null) {
                resolver.delete(row, null, null);
            }
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The picked file's display name, else the Uri's last segment, else "". */
    public static String getFileName(Activity activity, Uri uri) {
        // try-with-resources accepts a null cursor, so a provider that returns none falls through
        // to the Uri segment.
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "no name for " + uri);
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    /** The image's size in bytes (Long) and its pixel size (ImageSize); 0 and 0x0 when unreadable. */
    public static Pair<Long, ImageSize> getImageInfo(Uri uri) {
        // appContext is set by ForumSession.bindActivity; it must have run before this is called.
        Context context = ForumSession.getInstance().appContext;
        long bytes = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] data = readAll(in);
            bytes = data.length;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Log.d(TAG, "cannot read " + uri);
        }
        // A failed decode leaves the sizes at -1 and max turns them into 0; an unreadable stream
        // never decodes, so bytes and both sizes stay 0.
        return new Pair<>(bytes, new ImageSize(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)));
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Loops until read returns -1 at end of stream; with the 8192-byte buffer a read never
        // returns 0.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
