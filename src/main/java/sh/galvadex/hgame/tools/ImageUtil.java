/*
 * Image files for the game: saving to the gallery, copying picked images into the app, EXIF
 * rotation, downsizing, and the camera's output Uri (a FileProvider Uri of the app's cache).
 */
package sh.galvadex.hgame.tools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sh.galvadex.hgame.platform.Platform;

public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /** Saves the image file into the gallery as fileName and tells the player with one of the tips. */
    public static void saveImageToGallery(final Activity activity, String picPath, String fileName,
                                          final String successTip, final String failTip) {
        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
        Uri uri = null;
        if (bitmap != null) {
            uri = saveImage(activity, bitmap, fileName);
            bitmap.recycle();
        }
        final String tip = uri != null ? successTip : failTip;
        if (!TextUtils.isEmpty(tip)) {
            activity.runOnUiThread(() -> Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show());
        }
    }

    /** Inserts the bitmap as a JPEG into the gallery; null on failure. An empty name gets a time-based one. */
    public static Uri saveImage(Activity activity, Bitmap bitmap, String name) {
        if (TextUtils.isEmpty(name)) {
            name = "IMG_" + System.currentTimeMillis() + ".jpg";
        } else if (!name.toLowerCase().endsWith(".jpg") && !name.toLowerCase().endsWith(".jpeg")) {
            name = name + ".jpg";
        }
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            values.put(MediaStore.Images.Media.DATA, new File(dir, name).getAbsolutePath());
        }
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("cannot write " + uri);
                }
            }
            return uri;
        } catch (Exception e) {
            Log.e(TAG, "save image failed", e);
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return null;
        }
    }

    /** Turns the JPEG upright by its EXIF orientation and rewrites it. */
    public static void rotateImageIfNeeded(String filePath) {
        try {
            int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) {
                return;
            }
            Bitmap source = BitmapFactory.decodeFile(filePath);
            if (source == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            source.recycle();
            rotated.recycle();
        } catch (IOException e) {
            Log.e(TAG, "rotate failed", e);
        }
    }

    /** Copies a file: or content: Uri to dest, creating its folders; false on failure. */
    public static boolean copyUriToFile(Uri src, File dest) {
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (InputStream in = Platform.getInstance().getActivity().getContentResolver().openInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) {
                return false;
            }
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "copy " + src + " failed", e);
            dest.delete();
            return false;
        }
    }

    /** The bitmap scaled down to fit maxWidth x maxHeight, keeping its shape. */
    public static Bitmap getResizedBitmap(Bitmap source, int maxWidth, int maxHeight) {
        float scale = Math.min(1f, Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /** A new, empty file in the cache for the camera to write, as a Uri the camera can be granted; null on failure. */
    public static Uri getImageUri(Activity activity, String name) {
        try {
            File dir = new File(activity.getCacheDir(), "camera");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            File file = TextUtils.isEmpty(name) ? File.createTempFile("photo-", ".jpg", dir) : new File(dir, name);
            file.createNewFile();
            return PhotoFileUtil.getImageUriByFile(file);
        } catch (Exception e) {
            Log.e(TAG, "no camera output", e);
            return null;
        }
    }
}
