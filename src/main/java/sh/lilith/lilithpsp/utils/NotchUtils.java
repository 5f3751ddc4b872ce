/*
 * Works out how much top inset a display cutout takes and hands the result, in pixels, to a
 * callback the caller supplies. On API 28 and later it waits for the decor view's next
 * window-insets pass and reads the platform DisplayCutout. On older releases it matches a
 * lowercase substring of Build.MANUFACTURER and runs that vendor's probe, which uses reflection, a
 * system property or a system feature flag. When a cutout is found, the reported height is the
 * status bar height rather than a measured cutout size. Every failure path reports 0.
 */
package sh.lilith.lilithpsp.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class NotchUtils {

    /**
     * Static one-shot gate for the insets listener. doHandleNotch sets it to true, the first
     * insets pass after that reports and clears it, and later passes skip reporting. Because it is
     * static, every activity that calls doHandleNotch shares it.
     */
    private static boolean reportPending = true;

    /**
     * Receives the notch height in pixels. A value of 0 means no cutout was found or detection
     * failed.
     */
    public interface OnNotchResultListener {
        void setNotchResult(int height);
    }

    /**
     * On API 28 and later this call only installs a decor-view insets listener, replacing any
     * earlier one, and the result arrives when insets are next applied. Below 28 the result is
     * delivered before the method returns.
     */
    public static void doHandleNotch(final Activity activity, final OnNotchResultListener listener){
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // 刘海屏：Android 9.0 及之后版本（Pie,ApiLever 28）官方提供了API支持
                reportPending = true;
                activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        int notchHeight = 0;
                        // Once reportPending is cleared, the listener only forwards to default inset
                        // handling, so later rotations or layout passes do not call listener
                        // again.
                        if (!reportPending)
                            return v.onApplyWindowInsets(insets);
                        // Cleared before calling listener, so any insets pass that starts while it
                        // runs takes the forwarding branch above.
                        reportPending = false;
                        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
                        if (cutout != null) {
                            Log.e("lilith_notch", "111111");
                            // Reports the status bar height, not the cutout's own bounds. For
                            // example, a 24dp status bar at density 3.0 reports 72.
                            notchHeight = getStatusBarHeight(activity);
                            listener.setNotchResult(notchHeight);
                        } else {
                            listener.setNotchResult(notchHeight);
                        }
                        // Returning the view's default handling leaves its normal inset
                        // consumption unchanged.
                        return v.onApplyWindowInsets(insets);
                    }
                });
            }else {
                //9.0 以下：按厂商检测刘海
                String manufacturer = Build.MANUFACTURER;
                // A null or empty manufacturer can match no probe, so 0 is reported at once.
                if (TextUtils.isEmpty(manufacturer)) {
                    listener.setNotchResult(0);
                    return;
                }
                // Lowercased so the contains checks below match however the device capitalises its
                // manufacturer.
                manufacturer = manufacturer.toLowerCase();
                Log.d("lilith_notch", "branch is " + manufacturer);
                // Probes are tried in this order. The first one whose substring matches and whose
                // probe returns true ends the method. A manufacturer that matches none falls
                // through to the 0 report below.
                if (manufacturer.contains("huawei") && hasNotchAtHuawei(activity)) {
                    listener.setNotchResult(getStatusBarHeight(activity));
                    return;
                }
                if (manufacturer.contains("xiaomi") && hasNotchXM(activity)) {
                    listener.setNotchResult(getStatusBarHeight(activity));
                    return;
                }
                if (manufacturer.contains("oppo") && hasNotchOPPO(activity)) {
                    listener.setNotchResult(getStatusBarHeight(activity));
                    return;
                }
                if (manufacturer.contains("vivo") && hasNotchAtVivo()) {
                    listener.setNotchResult(getStatusBarHeight(activity));
                    return;
                }
                Log.d("lilith_notch", "return height is 0");
                listener.setNotchResult(0);
            }
        }catch (Exception e){
            Log.e("lilith_notch", e.getMessage());
            e.printStackTrace();
            // Any exception while setting up either path falls back to reporting 0.
            listener.setNotchResult(0);
        }
    }

    //获取刘海高度（状态栏高度）
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        try {
            // Looks up the framework dimension by name. getIdentifier returns 0 when no such
            // resource exists, which leaves result at 0.
            int resourceId = activity.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                // getDimensionPixelSize converts the dimension to whole pixels for the current
                // display density.
                result = activity.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("lilith_notch", "Get status bar height is " + result);
        return result;
    }

    /**
     * 判断华为手机是否有刘海
     * @return true if hw notch
     */
    public static boolean hasNotchAtHuawei(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            // Loaded by name through the activity's class loader. On a device without this class,
            // loadClass throws and the method returns false.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The class object is passed as receiver, which Method.invoke ignores for a static
            // method. The probe runs once for this log and again for the result.
            Log.d("lilith_notch", "hw notch " + (boolean) get.invoke(HwNotchSizeUtil));
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
    * 判断vivo是否有刘海屏
     * @return true if vv notch
     */
    public  static  boolean hasNotchAtVivo() {
        boolean ret = false;
        try {
            // Class.forName throws on devices lacking this class, which ends in the catch and a
            // false return.
            Class ftFeature = Class.forName("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport",int.class);
            // The int argument is a fixed feature id passed as is. The result is whatever boolean
            // the probe returns.
            Log.d("lilith_notch", "vv notch " + (boolean) get.invoke(ftFeature, 0x00000020));
            ret = (boolean) get.invoke(ftFeature, 0x00000020);
            } catch(Exception e) {
                e.printStackTrace();
             }
        return ret;
    }

    /**
     * 检测OPPO是否有刘海屏
     * @return true if oppo notch
     */
    private static boolean hasNotchOPPO(Activity activity) {
        try {
            Log.d("lilith_notch", "oppo notch " + activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism"));
            // True only if the package manager reports this system feature. Any exception yields
            // false.
            return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;


    }

    //判断小米手机是否使用了刘海
    @SuppressLint("PrivateApi")
    public static boolean hasNotchXM(Activity activity){
        int result = 0;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //参数类型
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = int.class;
            // Resolves getInt(String, int) by reflection. The second argument is the fallback
            // returned when the property is unset.
            Method get = SystemProperties.getMethod("getInt", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = "ro.miui.notch";
            valueArgs[1] = 0;
            // Worked example: a property value of 1 gives result 1 and a true return. An unset
            // property yields the fallback 0 and false, as does any other value such as 2.
            result = (int) get.invoke(SystemProperties, valueArgs);
            Log.d("lilith_notch", "xm notch " + result);
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure reports no notch.
            return false;
        }
        return (result == 1);
    }
}
