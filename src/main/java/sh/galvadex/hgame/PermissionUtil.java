/*
 * Checks, requests and explains Android runtime permissions, and opens the system settings
 * screens. A caller checks with checkPermission. It then requests either directly or through
 * showPermissionAlertDialog, which explains storage access first. The answer arrives through
 * onRequestPermissionsResult, which forwards each permission and result to
 * JavaInterface.nativeMsgCallback. Results are forwarded only for requests made with REQUEST_CODE.
 * SharedPreferences flags, keyed per permission, record whether a permission has already been
 * asked for.
 */
package sh.galvadex.hgame;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import sh.galvadex.hgame.platform.Platform;

public class PermissionUtil {
    private static final String PREFS_NAME = "PermissionPrefs";
    private static final String KEY_PERMISSION_REQUESTED = "permission_requested_";

    /**
     * Public and not final: onRequestPermissionsResult compares against the current value, so
     * changing it while a request is pending drops that result, and requests made with another
     * code through the three-argument overload are never forwarded.
     */
    public static int REQUEST_CODE = 124;

    public static boolean checkPermission(Context context, String permission){
        Log.d("PermissionUtil","Build.VERSION.SDK_INT :" + Build.VERSION.SDK_INT + " check permission: " + permission);
        Log.d("PermissionUtil","permission.equals :"+ permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // From Android Q on, storage writes are reported as granted without asking the system, so
        // callers never prompt for that permission there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            return true;
        }

        boolean granted = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        return granted;
    }

    /**
     * Returns false both before the first request and after a "don't ask again" denial;
     * getPermissionRequested is what separates those two cases.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission){
        boolean needShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        Log.d("PermissionUtil","check permission: " + permission + ", shouldShowRequestPermissionRationale: " + needShow);
        return needShow;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode){
        List<String> permissionsList = new ArrayList<>();
        permissionsList.add(permission);
        // The framework call returns at once; the user's answer comes later through the activity's
        // result callback.
        activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), requestCode);
    }

    public static void requestPermission(Activity activity, String permission){
        requestPermission(activity, permission, REQUEST_CODE);
    }

    /**
     * permissions and grantResults are parallel arrays. For example, one granted storage request
     * sends ("permission_request", "android.permission.WRITE_EXTERNAL_STORAGE", "0"), and a denial
     * sends "-1". Empty arrays from an interrupted request send nothing.
     */
    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                             final int[] grantResults){
        if(REQUEST_CODE == requestCode){
            for (int i = 0; i < permissions.length; i++){
                JavaInterface.nativeMsgCallback("permission_request", permissions[i], Integer.toString(grantResults[i]));
            }
        }
    }

    /**
     * Opens the general settings screen only when opening this app's details page throws.
     */
    public static void toPermissionSetting(Activity activity){
        Log.d("ApkUtils", "Build.VERSION.SDK_INT :" + Build.VERSION.SDK_INT);
        Log.d("ApkUtils", "Build.VERSION_CODES.LOLLIPOP_MR1 :" +Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            Log.d("ApkUtils", "toApplicationInfo");
            toApplicationInfo(activity);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ApkUtils", "toSystemConfig");
            toSystemConfig(activity);
        }
    }

    public static void toApplicationInfo(Activity activity) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI with this app's package name selects its own details page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static void toSystemConfig(Activity activity) {
        // Failures are swallowed, so this never throws and the user may simply see no screen.
        try {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE has explanatory text. Any other permission skips the dialog and
     * is requested straight away. The dialog uses the given activity, while requests always use
     * the Platform activity.
     */
    public static void showPermissionAlertDialog(final Activity activity, final String reqpermission){

        String msgStr = "";

        if(reqpermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            msgStr = "权限使用说明：当您在使用图片发送、上传、保存功能时，我们会申请访问存储权限。";
        }

        if(msgStr.equals("")){
            PermissionUtil.requestPermission(Platform.getInstance().getActivity(), reqpermission);
            return;
        }

        final String finalMsgStr = msgStr;
        // Dialogs must be built on the UI thread, so callers on other threads can still use this.
        Platform.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled by the back key or an outside touch. "取消" only
                // dismisses it, so no request is made and no native callback is sent.
                AlertDialog mAlertDialog = new AlertDialog
                        .Builder(activity)
                        .setCancelable(false)
                        .setMessage(finalMsgStr)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                PermissionUtil.requestPermission(Platform.getInstance().getActivity(), reqpermission);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create();
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.show();
            }
        });
    }

    public static void setPermissionRequested(Context context,String permission) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key is the prefix plus the permission name, giving one flag per permission. apply()
        // writes asynchronously.
        preferences.edit().putBoolean(KEY_PERMISSION_REQUESTED + permission, true).apply();
    }

    public static boolean getPermissionRequested(Context context,String permission) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns false for any permission never marked.
        return preferences.getBoolean(KEY_PERMISSION_REQUESTED + permission, false);
    }
}
