/*
 * Checks how images move between the game and Android: saving a file to the gallery, picking one
 * from the album with an optional square crop, and taking a photo after the camera permission is
 * granted. Files are made as real JPEGs under native graphics, so the sizes the app writes can be
 * decoded and measured. Each flow is driven by hand. The test reads the intent the activity
 * started and feeds back the result a picker, cropper or camera would give. It then awaits the
 * path or flag the game receives.
 */
package sh.galvadex.hgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import sh.galvadex.hgame.crop.UCropActivity;
import sh.galvadex.hgame.tools.PhotoFileUtil;
import stubs.game.NativeGame;
import testsupport.GameApp;

/** Save image to the gallery, image capture / album pick with the optional square crop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
    /**
     * Writes a solid-coloured bitmap of the given width and height as a quality-90 JPEG at
     * dir/name and returns the file.
     */
    private static File jpeg(File dir, String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Decodes only the header, so width, height and MIME type are filled in without loading
     * pixels.
     */
    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @Test
    public void savedImagesGoToTheGallery() throws Exception {
        GameApp app = GameApp.start();
        File picture = jpeg(app.activity.getFilesDir(), "shot.jpg", 64, 48);
        // callApp reports the outcome as a toast of successTip or failTip rather than as a game
        // message.
        GameApp.callApp("saveImageToGallery", "\"path\":\"" + picture + "\",\"name\":\"shot\",\"successTip\":\"Saved\",\"failTip\":\"Failed\"");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // Message 51 saves by path and answers the game with "true" or "false" in slot 1.
        GameApp.sendMessage(51, picture.getPath());
        assertArrayEquals(new String[]{"onSaveImageToGalleryResult", "true", "", "", ""},
                GameApp.awaitGame("onSaveImageToGalleryResult", 2000));
        // Clearing the recorded messages keeps the next await from seeing the earlier true answer.
        NativeGame.clear();
        GameApp.sendMessage(51, new File(app.activity.getFilesDir(), "missing.jpg").getPath());
        assertEquals("false", GameApp.awaitGame("onSaveImageToGalleryResult", 2000)[1]);
        GameApp.callApp("saveImageToGallery", "\"path\":\"/nowhere.jpg\",\"name\":\"x\",\"successTip\":\"Saved\",\"failTip\":\"Failed\"");
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAlbumPictureCroppedSquareReachesTheGame() throws Exception {
        GameApp app = GameApp.start();
        // A 300 by 200 picture, wider than high, so a square crop must cut the width.
        File picked = jpeg(app.activity.getCacheDir(), "picked.jpg", 300, 200);
        // isCrop true asks for the crop step after the pick.
        GameApp.sendMessage(48, "{\"isCrop\":true}");
        ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        // Returns the picture as a file URI, as the album picker would, and idling lets the app
        // react and start the crop screen.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        GameApp.idle();

        ShadowActivity.IntentForResult cropRequest = shadowOf(app.activity).getNextStartedActivityForResult();
        // The crop screen is built from the exact intent the app started, so it receives the app's
        // crop settings.
        ActivityController<UCropActivity> crop = Robolectric.buildActivity(UCropActivity.class, cropRequest.intent).setup();
        GameApp.idle();
        clickCrop(crop.get());
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        // The crop screen's result intent goes back to the app as the result of its crop request.
        shadowOf(app.activity).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop.get()).getResultIntent());
        GameApp.idle();

        String path = GameApp.awaitGame("onImageSelectResult", 2000)[1];
        // The cropped file lands under files/im with an avatar- prefix.
        assertTrue(path, path.startsWith(new File(app.activity.getFilesDir(), "im/avatar-").getPath()));
        BitmapFactory.Options out = bounds(path);
        // The square takes the shorter side, so 300 by 200 becomes 200 by 200.
        assertEquals(200, out.outWidth);
        assertEquals(200, out.outHeight);
        assertEquals("image/jpeg", out.outMimeType);
    }

    /**
     * Reaches the crop control by position: the third child of the first child of the screen's
     * root layout. A change to that layout moves the click elsewhere.
     */
    private static void clickCrop(UCropActivity activity) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        android.view.ViewGroup bar = (android.view.ViewGroup) root.getChildAt(0);
        bar.getChildAt(2).performClick();
    }

    @Test
    public void aCameraPhotoNeedsTheCameraPermissionThenReachesTheGame() throws Exception {
        // Sets external storage as mounted before the capture flow starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GameApp app = GameApp.start();
        GameApp.sendMessage(47);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Grant result 0 is PERMISSION_GRANTED, delivered under the capture request code.
        app.activity.onRequestPermissionsResult(PhotoFileUtil.CAPTURE_IMAGE_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{0});
        GameApp.idle();

        ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test plays the camera: it writes a 40 by 30 JPEG into this content URI and returns
        // OK with no data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = app.activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        GameApp.idle();

        String path = GameApp.awaitGame("onImageSelectResult", 2000)[1];
        // The photo is stored under files/im as afk_ followed by 17 digits and .jpg.
        assertTrue(path, path.matches(".*/files/im/afk_\\d{17}\\.jpg"));
        // A width of 40 shows the photo was not cut to a square, which would make it 30 wide.
        assertEquals(40, bounds(path).outWidth);
    }

    @Test
    public void aDeniedPermissionSendsTheFailureResult() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GameApp app = GameApp.start();
        GameApp.sendMessage(47);
        // Result -1 is PERMISSION_DENIED, and a denied camera answers the select result with an
        // empty path.
        app.activity.onRequestPermissionsResult(PhotoFileUtil.CAPTURE_IMAGE_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("", GameApp.awaitGame("onImageSelectResult", 2000)[1]);
        // A denied storage permission under the save code answers the save result with false.
        app.activity.onRequestPermissionsResult(PhotoFileUtil.SAVE_IMAGE_REQUEST_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals("false", GameApp.awaitGame("onSaveImageToGalleryResult", 2000)[1]);
    }

    @Test
    public void aCancelledPickSendsAnEmptyResult() {
        GameApp app = GameApp.start();
        GameApp.sendMessage(48);
        ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
        // A cancelled pick still answers the game, with every slot after the name empty.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        GameApp.idle();
        assertArrayEquals(new String[]{"onImageSelectResult", "", "", "", ""}, GameApp.awaitGame("onImageSelectResult", 2000));
    }
}
