/*
 * Drives image selection for the native side: camera capture or gallery pick, with an optional
 * square crop, then copies the result into app-private storage and reports its path through
 * IJavaInterface.nativeMsgCallback("onImageSelectResult"), sending an empty string on any failure.
 * Each entry point checks runtime permissions first, and when one is missing it requests it with
 * the same request code, so onRequestPermissionsResult can call the entry point again after a
 * grant. The activity's results must be forwarded to onActivityResult, which routes by request
 * code, and the crop step goes through UCrop under CROP_IMAGE_REQUEST_CODE. The static Uri fields
 * hold temp files between launching an activity and getting its result, so only one selection can
 * be pending at a time, and failImageSelection deletes and clears them all. It also saves images
 * to the gallery and reports permission state.
 */
package sh.galvadex.hgame.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galvadex.hgame.gp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import sh.galvadex.hgame.IJavaInterface;
import sh.galvadex.hgame.PermissionUtil;
import sh.galvadex.hgame.crop.UCrop;
import sh.galvadex.hgame.platform.Platform;

public class PhotoFileUtil {

  private static final String TAG = "PhotoFileUtil";
  //从相机获取图片
  public static int CAPTURE_IMAGE_REQUEST_CODE = 1001;
  //从相机获取图片 并裁剪
  public static int CAPTURE_CROP_REQUEST_CODE = 1002;
  //从相册选张图片
  public static int PHOTO_ALBUM_REQUEST_CODE = 1003;
  //从相册选张图片 并裁剪
  public static int PHOTO_CROP_REQUEST_CODE = 1004;
  //图片裁剪的请求码
  public static int CROP_IMAGE_REQUEST_CODE = 1005;
  //保存图片到相册 权限请求
  public static int SAVE_IMAGE_REQUEST_CODE = 1006;
  /**
   * Camera output Uri, set by getTaskPhotoIntent and read in onActivityResult; cleared after use
   * or by failImageSelection.
   */
  private static Uri _photoUri;
  /**
   * Kept so that onRequestPermissionsResult can retry saveImageToGallery with the same path after
   * a grant.
   */
  private static String _saveImagePath;
  /**
   * Crop destination file; a crop result is accepted only when UCrop's output equals this Uri.
   */
  private static Uri _cropPhotoUri;
  /**
   * Cache copy of the crop input, deleted once the crop succeeds or any step fails.
   */
  private static Uri _cropSourceUri;
  /**
   * Pixel limit for each side of copied images and crop output; for example, a 4000x3000 image is
   * over it and gets resized.
   */
  private static final int MAX_AVATAR_IMAGE_SIZE = 2048;

  //调用系统相机拍照
  public static void openImageCapture(boolean crop)
  {
    //检查内存卡是否可用
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      // With no mounted external storage it fails at once, showing a toast and sending an empty
      // result.
      failImageSelection(true);
      return;
    }
    int requestCode = CAPTURE_IMAGE_REQUEST_CODE;
    if (crop)
    {
      requestCode = CAPTURE_CROP_REQUEST_CODE;
    }
    Activity activity = Platform.getInstance().getActivity();
    // Each missing permission triggers one request and returns; the grant callback calls back in
    // with the same crop flag, so CAMERA, then WRITE, then READ are obtained one at a time.
    if (!PermissionUtil.checkPermission(activity, Manifest.permission.CAMERA)) {
      PermissionUtil.requestPermission(activity, Manifest.permission.CAMERA, requestCode);
      return;
    }
    // From Android 13 (TIRAMISU) the storage permissions are not requested.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
      if (!PermissionUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        PermissionUtil.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
        return;
      }
      if (!PermissionUtil.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        PermissionUtil.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
        return;
      }
    }

    // getTaskPhotoIntent also sets _photoUri, which onActivityResult reads when the camera
    // returns.
    Intent intent = getTaskPhotoIntent();
    if (intent == null) {
      failImageSelection(true);
      return;
    }
    try
    {
      activity.startActivityForResult(intent, requestCode);
    }
    catch (RuntimeException ex)
    {
      Log.e(TAG, "Open camera failed", ex);
      // A launch failure goes through the same cleanup as a bad result, so the _photoUri just
      // created is deleted.
      failImageSelection(true);
    }
  }

  public static void openPhotoAlbum(boolean crop) {
    int requestCode = PHOTO_ALBUM_REQUEST_CODE;
    if (crop) {
      requestCode = PHOTO_CROP_REQUEST_CODE;
    }
    Activity activity = Platform.getInstance().getActivity();
    // On Android 13+ the system photo picker needs no storage permission; if launching it throws,
    // control falls to the legacy chain, which skips the permission checks on 13+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      try {
        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        activity.startActivityForResult(intent, requestCode);
        Log.d(TAG, "Using Photo Picker (Android 13+)");
        return;
      } catch (Exception e) {
        Log.e(TAG, "Photo Picker not available, fallback to legacy picker", e);
      }
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      if (!PermissionUtil.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        PermissionUtil.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
        return;
      }
      if (!PermissionUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        PermissionUtil.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
        return;
      }
    }
    // Tries ACTION_PICK, then a GET_CONTENT chooser, then OPEN_DOCUMENT, then a chooser for any
    // file type; the first launch that does not throw returns.
    try {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      activity.startActivityForResult(intent, requestCode);
      return;
    } catch (Exception e) {
      Log.e(TAG, "ACTION_PICK failed", e);
    }
    try {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
      return;
    } catch (Exception e) {
      Log.e(TAG, "ACTION_GET_CONTENT failed", e);
    }
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      activity.startActivityForResult(intent, requestCode);
      return;
    } catch (Exception e) {
      Log.e(TAG, "ACTION_OPEN_DOCUMENT failed", e);
    }
    try {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("*/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      activity.startActivityForResult(Intent.createChooser(intent, "选择图片文件"), requestCode);
      return;
    } catch (Exception e) {
      Log.e(TAG, "File picker failed", e);
    }
    // Reached only when every launch threw; no onImageSelectResult is sent in this case.
    Toast.makeText(activity, "未找到可用的图片选择器", Toast.LENGTH_SHORT).show();
  }

  public static void setPrivacy(String name)
  {
    Activity activity = Platform.getInstance().getActivity();
    // RECORD_AUDIO is requested directly with no request code; any other name opens this app's
    // system settings page, where the user can grant it.
    if (Objects.equals(name, Manifest.permission.RECORD_AUDIO)) {
      PermissionUtil.requestPermission(activity, name);
    } else {
      // 创建跳转到应用设置页面的意图
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
      intent.setData(uri);
      // 启动意图（Intent）以打开设置页面
      activity.startActivity(intent);
    }
  }

  public static void checkPermission(String name)
  {
    Activity activity = Platform.getInstance().getActivity();
    // On Android 13+ the storage permissions are reported as granted without any check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (
        Objects.equals(name, Manifest.permission.READ_EXTERNAL_STORAGE)
        || Objects.equals(name, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    )){
      // 权限已授予
      IJavaInterface.nativeMsgCallback("onExecuteCheckPrivacyResult", "true");
    } else {
      if (PermissionUtil.checkPermission(activity, name)) {
        // 权限已授予
        IJavaInterface.nativeMsgCallback("onExecuteCheckPrivacyResult", "true");
      } else {
        // Three results: "true" when granted, "" when never requested or when a rationale may
        // still be shown, and "false" when it was requested before and no rationale is offered,
        // which is treated as permanently denied.
        if (!PermissionUtil.getPermissionRequested(activity, name) || PermissionUtil.shouldShowRequestPermissionRationale(activity, name)) {
          // 权限未被申请
          IJavaInterface.nativeMsgCallback("onExecuteCheckPrivacyResult", "");
        } else {
          // 权限被拒绝
          IJavaInterface.nativeMsgCallback("onExecuteCheckPrivacyResult", "false");
        }
      }
    }
  }

  public static void saveImageToGallery(String filePath) {
    // Stored before the permission checks so the retry after a grant still has the path.
    _saveImagePath = filePath;
    Activity activity = Platform.getInstance().getActivity();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
      if (!PermissionUtil.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        PermissionUtil.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, SAVE_IMAGE_REQUEST_CODE);
        return ;
      }
      if (!PermissionUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        PermissionUtil.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, SAVE_IMAGE_REQUEST_CODE);
        return ;
      }
    }
    // A missing or undecodable file gives null and is reported as "false".
    Bitmap bmp = BitmapFactory.decodeFile(filePath);
    if (bmp == null) {
      IJavaInterface.nativeMsgCallback("onSaveImageToGalleryResult", "false");
    } else {
      Uri uri = ImageUtil.saveImage(activity, bmp, "");
      // The full bitmap is recycled right after saving because only the result Uri is needed.
      bmp.recycle();
      IJavaInterface.nativeMsgCallback("onSaveImageToGalleryResult", uri != null ? "true" : "false");
    }
  }

  // 处理权限请求结果
  public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Empty arrays are ignored, and in that case setPermissionRequested is not called.
    if (grantResults.length == 0 || permissions.length == 0){
        return;
    }
    Activity activity = Platform.getInstance().getActivity();
    // Only the first permission is looked at, which matches the single-permission requests made in
    // this class.
    String name = permissions[0];
    // On a grant the matching entry point runs again and either requests the next permission or
    // proceeds, on a denial it reports failure; other request codes only get recorded.
    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // 权限已授予
      if (requestCode == CAPTURE_IMAGE_REQUEST_CODE){
        openImageCapture(false);
      } else if (requestCode == CAPTURE_CROP_REQUEST_CODE) {
        openImageCapture(true);
      } else if (requestCode == PHOTO_ALBUM_REQUEST_CODE) {
        openPhotoAlbum(false);
      } else if (requestCode == PHOTO_CROP_REQUEST_CODE){
        openPhotoAlbum(true);
      } else if (requestCode == SAVE_IMAGE_REQUEST_CODE){
        saveImageToGallery(_saveImagePath);
      }
    } else {
      // 权限被拒绝
      if (!PermissionUtil.shouldShowRequestPermissionRationale(activity, name)) {
        // 如果用户选择了 "拒绝并不再询问"
        int msgId = _getToastId(name);
        if (msgId != 0){
          Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
        }
      }
      // A denial ends the pending request with its failure result.
      if (requestCode == SAVE_IMAGE_REQUEST_CODE) {
        IJavaInterface.nativeMsgCallback("onSaveImageToGalleryResult", "false");
      } else if (requestCode == CAPTURE_IMAGE_REQUEST_CODE || requestCode == CAPTURE_CROP_REQUEST_CODE
          || requestCode == PHOTO_ALBUM_REQUEST_CODE || requestCode == PHOTO_CROP_REQUEST_CODE) {
        failImageSelection(false);
      }
    }
    // Recorded so that checkPermission can tell "never asked" apart from "denied".
    PermissionUtil.setPermissionRequested(activity, name);
  }

  // 根据权限名返回引导提示文案的资源 id，没有则返回 0
  private static int _getToastId(String name)
  {
    // For example, WRITE_EXTERNAL_STORAGE maps to 0, so its denial shows no toast.
    int msgId = 0;
    if (Objects.equals(name, Manifest.permission.CAMERA)) {
      msgId = R.string.extension_menu_camera_permission_guide;
    } else if (Objects.equals(name, Manifest.permission.READ_EXTERNAL_STORAGE)){
      msgId = R.string.extension_menu_storage_permission_guide;
    } else if (Objects.equals(name, Manifest.permission.RECORD_AUDIO)){
      msgId = R.string.extension_menu_micphone_permission_guide;
    }
    return msgId;
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 96 为裁剪页返回的错误结果码
    if (requestCode == CROP_IMAGE_REQUEST_CODE && resultCode == UCrop.RESULT_ERROR) {
      // UCrop's error from the result data is logged before cleanup.
      Log.e(TAG, "Image crop failed", data != null ? UCrop.getError(data) : null);
      failImageSelection(true);
      return;
    }
    //检查是否取消
    if (resultCode != Activity.RESULT_OK) {
      //相机和图片裁剪失败彻底失败
      if (requestCode == CAPTURE_IMAGE_REQUEST_CODE || requestCode == CAPTURE_CROP_REQUEST_CODE ||
          requestCode == PHOTO_ALBUM_REQUEST_CODE || requestCode == PHOTO_CROP_REQUEST_CODE ||
          requestCode == CROP_IMAGE_REQUEST_CODE)
      {
        // A cancel in any image flow sends an empty result without a toast;
        // SAVE_IMAGE_REQUEST_CODE and unknown codes are ignored.
        failImageSelection(false);
      }
      return;
    }

    Activity activity = Platform.getInstance().getActivity();
    Uri uri = null;
    if (requestCode == CAPTURE_IMAGE_REQUEST_CODE)
    {
      if (_photoUri == null)
      {
        Log.e(TAG, "_photoUri null");
        failImageSelection(true);
        return;
      }
      // The camera file is copied into the app files dir and may be downscaled; rotation is then
      // applied to the copy.
      String filePath = getLocalPathByCopyUri(_photoUri);
      if (filePath == null) {
        failImageSelection(true);
        return;
      }
      ImageUtil.rotateImageIfNeeded(filePath);
      IJavaInterface.nativeMsgCallback("onImageSelectResult", filePath);
      _photoUri = null;
      return;
    }
    else if (requestCode == CAPTURE_CROP_REQUEST_CODE)
    {
      //相机拍照后裁剪
      if (_photoUri == null)
      {
        Log.e(TAG, "_photoUri null");
        failImageSelection(true);
        return;
      }
      // _cropImage first copies the photo into the cache, so the camera file can be deleted right
      // after the crop is launched.
      _cropImage(_photoUri);
      cleanupUriFile(_photoUri);
      _photoUri = null;
      return;
    }
    else if (requestCode == PHOTO_ALBUM_REQUEST_CODE)
    {
      //从相册选择图片，复制到应用目录后把路径传出去
      if (data != null) {
        uri = data.getData();
      }
      if (uri == null)
      {
        Log.e(TAG, "uri null");
        failImageSelection(true);
        return;
      }
      String filePath = getLocalPathByCopyUri(uri);
      if (filePath == null) {
        failImageSelection(true);
        return;
      }
      ImageUtil.rotateImageIfNeeded(filePath);
      IJavaInterface.nativeMsgCallback("onImageSelectResult", filePath);
      return;
    }
    else if (requestCode == PHOTO_CROP_REQUEST_CODE)
    {
      //从相册选择图片后裁剪
      if (data != null) {
        uri = data.getData();
      }
      if (uri == null)
      {
        Log.e(TAG, "uri null");
        failImageSelection(true);
        return;
      }

      // URIs with this provider authority are rejected as a failure.
      if (Objects.equals(uri.getAuthority(), "com.android.fileexplorer.myprovider"))
      {
        Log.e(TAG, "myprovider file");
        failImageSelection(true);
        return;
      }
      // The crop result comes back through this method as CROP_IMAGE_REQUEST_CODE.
      _cropImage(uri);
      return;
    }
    else if (requestCode == CROP_IMAGE_REQUEST_CODE)
    {
      // Accepted only if UCrop's output equals the Uri passed to it and the file is a square JPEG
      // within the size limit.
      Uri resultUri = data != null ? UCrop.getOutput(data) : null;
      if (_cropPhotoUri == null || !_cropPhotoUri.equals(resultUri) ||
          !isValidAvatarImage(_cropPhotoUri.getPath()))
      {
        Log.e(TAG, "Invalid image crop result");
        failImageSelection(true);
        return;
      }
      // The crop output file is kept and its path is handed over; only the cache source is
      // deleted.
      String filePath = _cropPhotoUri.getPath();
      cleanupUriFile(_cropSourceUri);
      _cropSourceUri = null;
      _cropPhotoUri = null;
      IJavaInterface.nativeMsgCallback("onImageSelectResult", filePath);
      return;
    }
  }

  public static String getAppSaveFileName()
  {
    // Builds a name relative to the files dir, "im/afk_" plus a timestamp plus ".jpg", with "hd/"
    // in front when Platform.isTeamServer(); for example "hd/im/afk_….jpg".
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    String compressFileName = "im/afk_" + sdf.format(new Date()) + ".jpg";
    if (Platform.isTeamServer()){
      compressFileName = "hd/" + compressFileName;
    }
    return compressFileName;
  }


  public static File getAppDestFile() {
    String compressFileName = getAppSaveFileName();
    Activity activity = Platform.getInstance().getActivity();
    // Parent directories are not created here.
    File destFile = new File(activity.getFilesDir(), compressFileName);
    return destFile;
  }

  // 复制uri到应用目录，并返回路径
  public static String getLocalPathByCopyUri(Uri sourceUri)
  {
    File destFile = getAppDestFile();
    if (!ImageUtil.copyUriToFile(sourceUri, destFile))
    {
      Log.e(TAG, "copyUriToApp failed");
      return null;
    }
    String filePath = destFile.getAbsolutePath();
    //检查图片尺寸，如果太大需要压缩
    try {
      // 获取图片尺寸
      BitmapFactory.Options options = new BitmapFactory.Options();
      // A bounds-only decode reads the image size without allocating pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, options);
      int imageWidth = options.outWidth;
      int imageHeight = options.outHeight;

      Log.d(TAG, "Image size: " + imageWidth + " x " + imageHeight);
      
      // 如果图片尺寸超过阈值，进行压缩
      if (imageWidth > MAX_AVATAR_IMAGE_SIZE || imageHeight > MAX_AVATAR_IMAGE_SIZE) {
        Log.d(TAG, "Image too large, compressing...");
        
        // 重新解码图片
        options.inJustDecodeBounds = false;
        Bitmap originalBitmap = BitmapFactory.decodeFile(filePath, options);
        
        if (originalBitmap != null) {
          // 压缩图片
          Bitmap compressedBitmap = ImageUtil.getResizedBitmap(originalBitmap, MAX_AVATAR_IMAGE_SIZE, MAX_AVATAR_IMAGE_SIZE);
          
          // 保存压缩后的图片
          try (FileOutputStream out = new FileOutputStream(destFile)) {
            compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
          }
          
          compressedBitmap.recycle();
          
          Log.d(TAG, "Image compressed successfully");
        } else {
          Log.e(TAG, "Failed to decode image for compression");
        }
      }
    } catch (Exception e) {
      // Any exception leaves the unresized copy in place, and its path is still returned.
      Log.e(TAG, "Image compression failed: " + e.getMessage());
      e.printStackTrace();
      // 压缩失败不影响主流程，继续使用原图
    }
    
    return filePath;
  }

  public static Uri getImageUriByPath(String path)
  {
    File imageFile = new File(path);
    return getImageUriByFile(imageFile);
  }

  public static Uri getImageUriByFile(File imageFile)
  {
    Activity activity = Platform.getInstance().getActivity();
    // The authority is the package name plus ".provider"; FileProvider throws
    // IllegalArgumentException if no provider with that authority covers the file.
    Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName()+".provider", imageFile);
    return fileUri;

  }

  private static void cleanupUriFile(Uri uri)
  {
    if (uri == null) {
      return;
    }
    try {
      Activity activity = Platform.getInstance().getActivity();
      boolean deleteResult = false;
      // file: Uris are deleted through the filesystem, and any other scheme through the
      // ContentResolver.
      if ("file".equals(uri.getScheme())) {
        deleteResult = new File(uri.getPath()).delete();
      } else {
        deleteResult = activity.getContentResolver().delete(uri, null, null) > 0;
      }
      Log.d(TAG, "File deleted: " + deleteResult);
    }
    catch (Exception e)
    {
      // Errors are only logged, so cleanup never interrupts the failure path that called it.
      Log.e(TAG, "Delete file failed: " + e.getMessage());
    }
  }

  private static void failImageSelection(boolean showToast)
  {
    // cleanupUriFile skips null Uris, so this can be called even when nothing is pending.
    cleanupUriFile(_photoUri);
    cleanupUriFile(_cropPhotoUri);
    cleanupUriFile(_cropSourceUri);
    _cropSourceUri = null;
    _photoUri = null;
    _cropPhotoUri = null;
    if (showToast) {
      Activity activity = Platform.getInstance().getActivity();
      Toast.makeText(activity, "图片处理失败，请重试", Toast.LENGTH_SHORT).show();
    }
    // An empty path is the failure signal to the native side.
    IJavaInterface.nativeMsgCallback("onImageSelectResult", "");
  }

  private static void _cropImage(Uri imageUri)
  {
    Activity activity = Platform.getInstance().getActivity();
    try
    {
      // The input is copied to a cache file so the crop reads a file: Uri; _cropSourceUri is set
      // before the copy so a failed copy still gets deleted by failImageSelection.
      File sourceFile = File.createTempFile("avatar-source-", ".img", activity.getCacheDir());
      _cropSourceUri = Uri.fromFile(sourceFile);
      if (!ImageUtil.copyUriToFile(imageUri, sourceFile))
      {
        failImageSelection(true);
        return;
      }

      File avatarDir = getAppDestFile().getParentFile();
      // isDirectory is checked again after mkdirs so a directory that exists by then still counts.
      if (avatarDir == null || (!avatarDir.isDirectory() && !avatarDir.mkdirs() && !avatarDir.isDirectory()))
      {
        throw new IOException("Cannot create avatar directory");
      }
      // The output goes in the same dir as getAppDestFile results, files/im or files/hd/im.
      File destFile = File.createTempFile("avatar-", ".jpg", avatarDir);
      _cropPhotoUri = Uri.fromFile(destFile);

      UCrop.Options options = new UCrop.Options();
      options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
      options.setCompressionQuality(90);
      options.setMaxBitmapSize(MAX_AVATAR_IMAGE_SIZE);
      options.setCircleDimmedLayer(false);
      options.setShowCropFrame(true);
      options.setShowCropGrid(true);
      options.setFreeStyleCropEnabled(true);

      // The 1:1 ratio and the max result size line up with what isValidAvatarImage demands of the
      // result.
      UCrop.of(_cropSourceUri, _cropPhotoUri)
          .withAspectRatio(1, 1)
          .withMaxResultSize(MAX_AVATAR_IMAGE_SIZE, MAX_AVATAR_IMAGE_SIZE)
          .withOptions(options)
          .start(activity, CROP_IMAGE_REQUEST_CODE);
    }
    catch (IOException | RuntimeException ex)
    {
      Log.e(TAG, "Open image crop failed", ex);
      failImageSelection(true);
    }
  }

  private static boolean isValidAvatarImage(String filePath)
  {
    try
    {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, options);
      // Requires a width above 0, a square shape, sides up to 2048, and a JPEG header; for
      // example, 2048x2048 passes, while 2049x2049 or 500x499 fails.
      if (options.outWidth <= 0 || options.outWidth != options.outHeight ||
          options.outWidth > MAX_AVATAR_IMAGE_SIZE || !"image/jpeg".equals(options.outMimeType))
      {
        return false;
      }

      // A full decode confirms the pixel data is readable, not just the header.
      Bitmap avatarBitmap = BitmapFactory.decodeFile(filePath);
      boolean valid = avatarBitmap != null;
      if (avatarBitmap != null)
      {
        avatarBitmap.recycle();
      }
      return valid;
    }
    catch (RuntimeException | OutOfMemoryError ex)
    {
      Log.e(TAG, "Validate avatar image failed", ex);
      return false;
    }
  }

  private static Intent getTaskPhotoIntent()
  {
    Activity activity = Platform.getInstance().getActivity();
    // Sets the shared _photoUri; null means no output Uri could be made, and the caller fails.
    _photoUri = ImageUtil.getImageUri(activity, "");
    if (_photoUri == null) {
      return null;
    }
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The grants let the camera app read and write the output Uri.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, _photoUri);
    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
    return intent;
  }

}
