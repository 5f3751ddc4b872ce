package sh.lilith.lilithforum.common.web;

import android.app.Activity;
import android.content.Intent;

/** Starts the system image picker; subclasses turn its result into T for resultCallback. */
public abstract class BaseImageChooser<T> {

    public interface ImageResultCallback<T> {
        void onResult(T result);
    }

    protected ImageResultCallback<T> resultCallback;

    protected void startChooser(Activity activity, int requestCode, ImageResultCallback<T> callback) {
        resultCallback = callback;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(Intent.createChooser(pick, null), requestCode);
    }

    /** Subclasses handle their own request code; nothing is shared here. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultIntent) {
    }
}
