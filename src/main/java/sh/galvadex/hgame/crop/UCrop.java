/*
 * Starts the crop screen (UCropActivity) for an image and reads its result: of(source, destination),
 * the frame's aspect ratio, the largest result, options, then start(activity, requestCode). The
 * screen answers RESULT_OK with getOutput = the destination, or RESULT_ERROR with getError.
 */
package sh.galvadex.hgame.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "sh.galvadex.hgame.crop.InputUri";
    static final String EXTRA_OUTPUT_URI = "sh.galvadex.hgame.crop.OutputUri";
    static final String EXTRA_ERROR = "sh.galvadex.hgame.crop.Error";
    static final String EXTRA_ASPECT_RATIO_X = "sh.galvadex.hgame.crop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "sh.galvadex.hgame.crop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "sh.galvadex.hgame.crop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "sh.galvadex.hgame.crop.MaxSizeY";
    static final String EXTRA_COMPRESSION_FORMAT = "sh.galvadex.hgame.crop.CompressionFormat";
    static final String EXTRA_COMPRESSION_QUALITY = "sh.galvadex.hgame.crop.CompressionQuality";
    static final String EXTRA_MAX_BITMAP_SIZE = "sh.galvadex.hgame.crop.MaxBitmapSize";
    static final String EXTRA_CIRCLE_DIMMED_LAYER = "sh.galvadex.hgame.crop.CircleDimmedLayer";
    static final String EXTRA_SHOW_CROP_FRAME = "sh.galvadex.hgame.crop.ShowCropFrame";
    static final String EXTRA_SHOW_CROP_GRID = "sh.galvadex.hgame.crop.ShowCropGrid";
    static final String EXTRA_FREE_STYLE_CROP = "sh.galvadex.hgame.crop.FreeStyleCrop";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_SIZE_X, width);
        extras.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, UCropActivity.class).putExtras(extras), requestCode);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        final Bundle bundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            bundle.putString(EXTRA_COMPRESSION_FORMAT, format.name());
        }

        public void setCompressionQuality(int quality) {
            bundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        /** Largest side of the image loaded for cropping. */
        public void setMaxBitmapSize(int size) {
            bundle.putInt(EXTRA_MAX_BITMAP_SIZE, size);
        }

        public void setCircleDimmedLayer(boolean circle) {
            bundle.putBoolean(EXTRA_CIRCLE_DIMMED_LAYER, circle);
        }

        public void setShowCropFrame(boolean show) {
            bundle.putBoolean(EXTRA_SHOW_CROP_FRAME, show);
        }

        public void setShowCropGrid(boolean show) {
            bundle.putBoolean(EXTRA_SHOW_CROP_GRID, show);
        }

        /** Lets the player resize the frame by its corners (it keeps the aspect ratio). */
        public void setFreeStyleCropEnabled(boolean enabled) {
            bundle.putBoolean(EXTRA_FREE_STYLE_CROP, enabled);
        }
    }
}
