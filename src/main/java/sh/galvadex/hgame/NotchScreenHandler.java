/*
 * Works out whether the screen has a notch or cutout, how big it is, whether the system lets
 * content draw into it, and how tall the bottom gesture area is, and keeps the results in public
 * static fields. On Android P and later, initNotchScreenParam installs a window-insets listener
 * that refreshes those fields each time the insets change, and sets the window to extend into
 * short-edge cutouts. When the Cocos2dxRenderer dynamic-resize mode is on, the same listener also
 * builds a JSON snapshot tagged with the current resize generation, and then posts a
 * "screenMetricsChanged" message on the GL thread. Below P, getprop output, Build fields and
 * reflective calls pick a vendor-specific routine that fills the same fields.
 */
package sh.galvadex.hgame;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every result sits in static fields, which later calls to the init or
 * update paths overwrite.
 */
public class NotchScreenHandler {
    private static final String TAG = "NotchScreenHandler";
    /**
     * Raw flag handed to the reflective addHwFlags call in initScreenParam_HW; it is not used
     * anywhere else.
     */
    private static final int FLAG_NOTCH_SUPPORT = 0x00010000;
    //some device special params
    public static boolean isNotchScreen = false;//is notch screen
    /**
     * Set to true by every vendor path and by the P listener once a notch is found and content may
     * extend into it; the cutout-null path never resets it.
     */
    public static boolean isSystemNotchAreaShowing = false;//is system notch area showing
    /**
     * Width and height in pixels. Only the height is filled on P and later, so the width stays 0
     * there; vendor paths may fill both.
     */
    public static int[] notchSize = {0,0}; // the notch size
    /**
     * Defaults to true and is only lowered by checkNotchAreaShowing_HW_P when the
     * "display_notch_status" secure setting is non-zero.
     */
    public static boolean isNotchSettingsOn_HW = true;
    /**
     * JSON array text of cutout rectangles, each with left, top, right and bottom, or empty when
     * no rectangles were found.
     */
    public static String notchInfoStr = "";
    /**
     * Bottom system-window inset in pixels, recorded only in gesture mode on API 29 and later;
     * otherwise it keeps its last value, which starts at 0.
     */
    public static int androidBottomGestureBounds = 0;

    /**
     * Immutable pair of the metrics JSON and the resize generation it was built for, so a reader
     * can throw away JSON that belongs to an older generation.
     */
    private static final class ScreenMetricsSnapshot {
        final String json;
        final int generation;

        ScreenMetricsSnapshot(String json, int generation) {
            this.json = json;
            this.generation = generation;
        }
    }

    /**
     * Written on the thread that delivers insets and read by getScreenMetrics. volatile makes a
     * newly published snapshot visible to other threads, and the final fields mean json and
     * generation are always seen as a matching pair.
     */
    private static volatile ScreenMetricsSnapshot screenMetrics;

    /**
     * Returns the last published screen metrics JSON if it belongs to the current
     * screen resize generation, otherwise an empty string.
     */
    public static String getScreenMetrics() {
        // Reads the volatile field once, so the null check, the generation check and the returned
        // json all refer to the same snapshot.
        ScreenMetricsSnapshot snapshot = screenMetrics;
        // Any of three conditions yields an empty string: dynamic resize is off, nothing has been
        // published yet, or the snapshot was built for an earlier generation (for example, stored
        // at generation 3 while the renderer now reports 4).
        if ((!org.cocos2dx.lib.Cocos2dxRenderer.isDynamicScreenResizeEnabled())
                || snapshot == null
                || snapshot.generation != org.cocos2dx.lib.Cocos2dxRenderer.getScreenResizeGeneration()) {
            return "";
        }
        return snapshot.json;
    }

    public static void initNotchScreenParam(Context context, Window window) {
        // On P and later the platform cutout API replaces all vendor detection, so the vendor
        // routines below are never called on this branch.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){//Android P
            initScreenParam_P(context, window);
            // initScreenParam_P also returns early on a null window, so on P and later a null
            // window leaves every field untouched.
            if (window==null){
                return;
            }
            useNotch_P(window);
        }else {
            initNotchScreenParamByDevice(context, window);
        }
    }

    public static void initNotchScreenParamByDevice(Context context, Window window) {
        // Spawns several getprop processes in turn, so this path is slower than the P branch.
        String sysType = getSystemType();
        Log.i(TAG, "sysType:" + sysType);
        // Maps each vendor constant to an index; an empty or unrecognised type stays at -1 and
        // falls through to the default case, which does nothing.
        int systemType = -1;
        switch(sysType){
            case SYS_MIUI:
                systemType = 0;
                break;
            case SYS_EMUI:
                systemType = 1;
                break;
            case SYS_FLYME:
                systemType = 2;
                break;
            case SYS_OPPO:
                systemType = 3;
                break;
            case SYS_SMARTISAN:
                systemType = 4;
                break;
            case SYS_VIVO:
                systemType = 5;
                break;
            case SYS_QIKU:
                systemType = 6;
                break;
            default:
                break;
        }

        // Indices 2 and 6 are recognised but have no routine, so those systems keep the default
        // field values.
        switch(systemType){
            case 0:
                initScreenParam_MIUI(context,window);
                break;
            case 1:
                initScreenParam_HW(context,window);
                break;
            case 2:
                break;
            case 3:
                initScreenParam_OPPO(context,window);
                break;
            case 4:
                initScreenParam_SmartisanOS(context,window);
                break;
            case 5:
                initScreenParam_VIVO(context,window);
                break;
            case 6:
                break;
            default:
                break;
        }
    }

    public final static String SYS_EMUI = "EMUI";
    public final static String SYS_MIUI = "MIUI";
    public final static String SYS_FLYME = "FLYME";
    public final static String SYS_OPPO = "OPPO";
    public final static String SYS_SMARTISAN = "SMARTISAN";
    public final static String SYS_VIVO = "VIVO";
    public final static String SYS_QIKU = "QIKU";
    public final static String SYS_ANDROID_P_OR_MORE = "SYS_ANDROID_P_OR_MORE";

    /**
     * 获取系统类型
     */
    public static String getSystemType() {
        // Checks run in a fixed order and the first match wins, so a device that reports
        // properties of two systems is classed as the earlier one.
        if (isMIUI()) {
            return SYS_MIUI;
        } else if (isEMUI()) {
            return SYS_EMUI;
        } else if (isFLYME()) {
            return SYS_FLYME;
        } else if (isOPPO()) {
            return SYS_OPPO;
        } else if (isSMARTISAN()) {
            return SYS_SMARTISAN;
        } else if (isVIVO()) {
            return SYS_VIVO;
        } else if (isQIKU()) {
            return SYS_QIKU;
        }
        // An empty result matches none of the switch cases in initNotchScreenParamByDevice.
        return "";
    }

    private static final String KEY_VERSION_MIUI = "ro.miui.ui.version.name";
    private static final String KEY_VERSION_EMUI = "ro.build.version.emui";
    private static final String KEY_VERSION_OPPO = "ro.build.version.opporom";
    private static final String KEY_VERSION_SMARTISAN = "ro.smartisan.version";
    private static final String KEY_VERSION_VIVO = "ro.vivo.os.version";

    /**
     * Any non-empty value of the version property counts as a match; a null result from
     * getProperty (read failure) counts as no match.
     */
    private static boolean isMIUI() {
        String property = getProperty(KEY_VERSION_MIUI);
        return !TextUtils.isEmpty(property);
    }

    private static boolean isEMUI() {
        String property = getProperty(KEY_VERSION_EMUI);
        return !TextUtils.isEmpty(property);
    }

    private static boolean isFLYME() {
        // Matches by a case-insensitive substring of the build display string, not by a system
        // property.
        String property = Build.DISPLAY;
        Log.i(TAG, "Build.DISPLAY:" + property);
        return property.toUpperCase().contains(SYS_FLYME);
    }

    private static boolean isOPPO() {
        String property = getProperty(KEY_VERSION_OPPO);
        return !TextUtils.isEmpty(property);
    }

    private static boolean isSMARTISAN() {
        String property = getProperty(KEY_VERSION_SMARTISAN);
        return !TextUtils.isEmpty(property);
    }

    private static boolean isVIVO() {
        String property = getProperty(KEY_VERSION_VIVO);
        return !TextUtils.isEmpty(property);
    }

    private static boolean isQIKU() {
        String manufacturer = Build.MANUFACTURER;
        // Upper-casing before the comparison makes both "qiku" and "QIKU" match; "360" is compared
        // as given.
        if (manufacturer.toUpperCase().equals("QIKU") || manufacturer.toUpperCase().equals("360")) {
            return true;
        }
        return false;
    }

    public static String getProperty(String propertyName) {
        String line = null;
        BufferedReader input = null;
        try {
            // Runs the getprop shell command as a child process and reads its standard output.
            Process p = Runtime.getRuntime().exec("getprop " + propertyName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // Only the first output line is kept; with no output, readLine returns null.
            line = input.readLine();
            Log.i(TAG, "read prop:" + line);
            input.close();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to read prop " + propertyName, ex);
            // Callers treat null like an empty value through TextUtils.isEmpty.
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * 获取activity
     */
    public static Activity findActivity(Context context) {
        // Walks the ContextWrapper chain one base context at a time until an Activity turns up;
        // returns null if the chain ends without one.
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    // ********************************* Android P  **************************************
    private static void useNotch_P(Window window){
        //设置页面延伸到刘海区显示
        WindowManager.LayoutParams lp = window.getAttributes();
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES：内容延伸到屏幕短边上的刘海区域
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Changing the LayoutParams object alone has no effect; setAttributes hands it back to the
        // window so the new cutout mode applies.
        window.setAttributes(lp);
    }

    private static String getNotchPos_P(Context context) {
        // Reads the activity's current root insets rather than the insets handed to the listener,
        // so the result reflects whatever the decor view holds at call time.
        Activity activity = findActivity(context);
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = null;
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets != null) {
                    cutout = windowInsets.getDisplayCutout();
                    if (cutout != null) {
                        List<Rect> rects = cutout.getBoundingRects();
                        if (rects == null || rects.size() == 0) {
                            Log.i(TAG, "rects==null || rects.size()==0, is not notch screen");
                        } else {
                            Log.i(TAG, "rect size:"+rects.size());
                            // Builds one JSON object per bounding rectangle; a single top notch of
                            // 0,0 to 200,80 gives [{"left":0,"top":0,"right":200,"bottom":80}].
                            JSONArray array = new JSONArray();
                            for (Rect rect : rects) {
                                try {
                                    JSONObject rectJson = new JSONObject();
                                    rectJson.put("left", rect.left);
                                    rectJson.put("top", rect.top);
                                    rectJson.put("right", rect.right);
                                    rectJson.put("bottom", rect.bottom);
                                    array.put(rectJson);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return array.toString();
                        }
                    }
                }
            }
        }
        // Reached when there are no root insets, no cutout, or no rectangles.
        return "";
    }

    private static int[] getNotchSize_P(Context context) {
        int[] ret = new int[]{0, 0};
        Activity activity = findActivity(context);
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = null;
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets != null) {
                    cutout = windowInsets.getDisplayCutout();
                    if (cutout != null) {
                        List<Rect> rects = cutout.getBoundingRects();
                        if (rects == null || rects.size() == 0) {
                            Log.i(TAG, "rects==null || rects.size()==0, is not notch screen");
                        } else {
                            Log.i(TAG, "rect size:"+rects.size());
                            for (Rect rect : rects) {
                                Log.i(TAG, "cutout.getSafeInsetTop():" + cutout.getSafeInsetTop() + ", cutout.getSafeInsetBottom():"
                                                                + cutout.getSafeInsetBottom() + ", cutout.getSafeInsetLeft()" +
                                                                ":" + cutout.getSafeInsetLeft() + ", cutout.getSafeInsetRight():"
                                                                + cutout.getSafeInsetRight() + ", cutout.rects:" + rect);
                            }
                            // Width is always reported as 0 and height as the top safe inset, so a
                            // cutout with safe inset top 80 yields {0, 80} whatever the
                            // rectangles' own sizes.
                            ret[0] = 0;
                            ret[1] = cutout.getSafeInsetTop();
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     *  isGestureMode 判断全面屏手势开关是否打开
     */
    private static boolean isGestureMode(Context context) {
        boolean isGestureMode = false;
        // Below API 29 the method returns false without reading anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Resources resource = context.getResources();
            // Looks up a framework integer resource by name; getIdentifier returns 0 when it is
            // missing, which the following check treats as not gesture mode.
            int resourceId = resource.getIdentifier("config_navBarInteractionMode", "integer", "android");
            Log.i(TAG, "checkGestureMode resourceID: "+resourceId);
            if (resourceId > 0) {
                //2: 全面屏手势导航
                int gestureMode = resource.getInteger(resourceId);
                Log.i(TAG, "checkGestureMode mode: "+gestureMode);
                isGestureMode = gestureMode == 2;
            }
        }
        return isGestureMode;
    }

    /**
     * 监听窗口 insets 变化，每次变化时刷新刘海和手势区域参数
     */
    public static void initScreenParam_P(final Context context, final Window window) {
        // Without a window there is no decor view on which to install the listener.
        if (window == null){
            return;
        }
        final View decorView = window.getDecorView();
        // The listener replaces any listener already set on the decor view and runs every time the
        // insets are dispatched, for example after rotation or a change of cutout mode, so the
        // static fields track the latest layout.
        decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // The legacy fields are always refreshed; the JSON snapshot is built only when
                // dynamic resize is enabled.
                updateLegacyScreenMetrics(context, insets);
                if (org.cocos2dx.lib.Cocos2dxRenderer.isDynamicScreenResizeEnabled()) {
                    updateScreenMetrics(context, insets);
                }
                return insets;
            }
        });
        // Asks for a fresh insets dispatch so the listener runs at least once without waiting for
        // a layout change.
        decorView.requestApplyInsets();
    }

    private static void updateLegacyScreenMetrics(Context context, WindowInsets windowInsets) {
        DisplayCutout cutout = null;
        // A null cutout means the display has no cutout in this layout, which leads to the else
        // branch.
        cutout = windowInsets.getDisplayCutout();
        if (cutout != null) {
            List<Rect> rects = cutout.getBoundingRects();
            if (rects == null || rects.size() == 0) {
                // Only isNotchScreen is cleared; notchSize, notchInfoStr and
                // isSystemNotchAreaShowing keep whatever earlier values they had.
                isNotchScreen = false;
                Log.i(TAG, "Android P but not notch screen!");
            } else {
                isNotchScreen = true;
                isSystemNotchAreaShowing = true;
                Log.i(TAG, "Android P notch screen!");
                // Size and position are read back through the activity's decor view, not from the
                // windowInsets argument.
                notchSize = getNotchSize_P(context);
                notchInfoStr = getNotchPos_P(context);
                // Must follow the size reads; it only updates isNotchSettingsOn_HW, and only when
                // the device passes isEMUI.
                checkNotchAreaShowing_P(context);
            }

            // Gesture detection sits inside the cutout-not-null branch, so on a display without a
            // cutout androidBottomGestureBounds is never updated.
            if (isGestureMode(context)){
                //手势模式
                Log.i(TAG, "全屏手势模式");
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                    // Uses the bottom system-window inset, which is not the same value as the
                    // mandatory gesture inset used by updateScreenMetrics.
                    Insets gestInsets = windowInsets.getSystemWindowInsets();
                    if (gestInsets!=null){
                        androidBottomGestureBounds = gestInsets.bottom;
                        Log.i(TAG, "Android Q gesture bottom: "+gestInsets.bottom);
                    }else{
                        Log.i(TAG, "全屏手势模式inset = null");
                    }
                }else{
                    Log.i(TAG, "全屏手势模式 SDK<29");
                }
            }else{
                Log.i(TAG, "非全屏手势模式");
            }
        }else{
            //cutout==null
            isNotchScreen = false;
            // No cutout object, so the device is treated as notch-free.
            Log.i(TAG, "Android P but not notch screen!");
        }
    }

    private static void updateScreenMetrics(Context context, WindowInsets windowInsets) {
        // Records the generation at the start so the result can be dropped later if a resize
        // begins while the JSON is being built.
        final int generation = org.cocos2dx.lib.Cocos2dxRenderer.getScreenResizeGeneration();
        DisplayCutout cutout = windowInsets.getDisplayCutout();
        // A cutout with an empty rectangle list counts as no notch, just like a null cutout.
        boolean hasNotch = cutout != null && !cutout.getBoundingRects().isEmpty();
        // Mandatory gesture insets exist only from API 29, hence the version guard; outside
        // gesture mode the value is 0.
        int gestureBottom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isGestureMode(context) ? windowInsets.getMandatorySystemGestureInsets().bottom : 0;
        try {
            JSONArray notchInfo = new JSONArray();
            // With no notch, notch_info_str holds the text of an empty JSON array, "[]".
            if (hasNotch) {
                for (Rect rect : cutout.getBoundingRects()) {
                    JSONObject rectJson = new JSONObject();
                    rectJson.put("left", rect.left);
                    rectJson.put("top", rect.top);
                    rectJson.put("right", rect.right);
                    rectJson.put("bottom", rect.bottom);
                    notchInfo.put(rectJson);
                }
            }

            JSONObject metricsJson = new JSONObject();
            metricsJson.put("is_notch_screen", hasNotch);
            metricsJson.put("is_notch_screen_showing", hasNotch);
            // True whenever there is no notch; with a notch it mirrors the flag last set by
            // checkNotchAreaShowing_HW_P, which defaults to true.
            metricsJson.put("isNotchSettingsOn_HW", !hasNotch || isNotchSettingsOn_HW);
            metricsJson.put("notch_size_width", 0);
            // Example: a cutout with safe inset top 90, safe inset bottom 0, and a gesture bottom
            // of 48 gives notch_size_height 90, bottom_bounds 0 and androidBottomGestureBounds 48.
            metricsJson.put("notch_size_height", hasNotch ? cutout.getSafeInsetTop() : 0);
            metricsJson.put("notch_info_str", notchInfo.toString());
            metricsJson.put("bottom_bounds", hasNotch ? cutout.getSafeInsetBottom() : 0);
            metricsJson.put("androidBottomGestureBounds", gestureBottom);
            metricsJson.put("density_dpi", context.getResources().getDisplayMetrics().densityDpi);

            // Serialised once so the same string is compared and stored.
            final String metricsJsonString = metricsJson.toString();
            ScreenMetricsSnapshot previous = screenMetrics;
            // Checked again after the JSON is built: if resize was switched off or the generation
            // advanced meanwhile, nothing is published and no message is posted.
            if (!org.cocos2dx.lib.Cocos2dxRenderer.isDynamicScreenResizeEnabled()
                    || generation != org.cocos2dx.lib.Cocos2dxRenderer.getScreenResizeGeneration()) {
                return;
            }
            // Skips storing and messaging when the same generation already holds identical JSON,
            // so repeated insets dispatches with unchanged values cause no message.
            if (previous != null
                    && previous.generation == generation
                    && metricsJsonString.equals(previous.json)) {
                return;
            }

            // The snapshot is published before the event is queued, so it is already in place when
            // the GL-thread task runs.
            screenMetrics = new ScreenMetricsSnapshot(metricsJsonString, generation);
            // Runs the notification on the Cocos2d-x GL thread rather than the thread that
            // received the insets.
            org.cocos2dx.lib.Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Repeats the guard at run time: a resize between queuing and running makes
                    // this snapshot stale, so the message is dropped.
                    if (!org.cocos2dx.lib.Cocos2dxRenderer.isDynamicScreenResizeEnabled()
                            || generation != org.cocos2dx.lib.Cocos2dxRenderer.getScreenResizeGeneration()) {
                        return;
                    }
                    // The message carries only its name and empty arguments; the JSON itself is
                    // available through getScreenMetrics.
                    IJavaInterface.msgCallback("screenMetricsChanged", "", "", "", "");
                }
            });
        } catch (JSONException e) {
            // A JSON failure leaves the previous snapshot in place and posts no message.
            Log.e(TAG, "Unable to publish screen metrics", e);
        }
    }

    /**
     * Other systems leave isNotchSettingsOn_HW at its last value.
     */
    public static void checkNotchAreaShowing_P(Context context) {
        if(isEMUI()) {
            checkNotchAreaShowing_HW_P(context);
        }
    }

    public static void checkNotchAreaShowing_HW_P(Context context) {
        // A missing setting reads as 0, so an unset device counts as showing the notch area.
        int displayNotch = Settings.Secure.getInt(context.getContentResolver(),
                "display_notch_status", 0);
        Log.i(TAG, "display_notch_status:" + displayNotch);
        // 0 maps to true; any other value, not only 1, maps to false.
        if (displayNotch==0){
            //0 notch area show
            isNotchSettingsOn_HW = true;
        }else{
            //1 notch area hide
            isNotchSettingsOn_HW = false;
        }
    }

    /**
     * @return 是否是小米刘海屏
     */
    private static boolean hasNotchScreen_MIUI(Context context) {
        int ret = 0;
        // Reads the value through the hidden SystemProperties class via reflection, because it is
        // not reachable through the public SDK.
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = int.class;
            Method get = SystemProperties.getMethod("getInt", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = "ro.miui.notch";
            valueArgs[1] = 0;
            // getInt is static, so the receiver passed to invoke is not used.
            ret = (Integer) get.invoke(SystemProperties, valueArgs);
            Log.i(TAG, "ro.miui.notch:" + ret);
        } catch (Exception e) {
            Log.e(TAG, "systemProperties:" + e.getMessage());
        }
        // Any reflection failure leaves ret at 0, which reports no notch.
        return ret != 0;
    }

    /**
     * 获取小米刘海屏尺寸
     */
    private static int[] getNotchSize_MIUI(Context context) {
        // getIdentifier returns 0 for a missing resource, which the > 0 checks below rely on.
        int resourceId_width = context.getResources().getIdentifier("notch_width", "dimen", "android");
        int resourceId_height = context.getResources().getIdentifier("notch_height", "dimen", "android");
        int[] ret = new int[]{0, 0};
        if (resourceId_width > 0) {
            ret[0] = context.getResources().getDimensionPixelSize(resourceId_width);
        }
        // When no notch height resource exists, the status bar height stands in for it; if both
        // are missing, the height stays 0.
        if (resourceId_height > 0) {
            ret[1] = context.getResources().getDimensionPixelSize(resourceId_height);
        }else{
            //从状态栏获取刘海高度
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId>0){
                ret[1] = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return ret;
    }

    public static void initScreenParam_MIUI(Context context, Window window) {
        if (window != null) {
            // A window is required here, and without a detected notch none of the static fields
            // change.
            if (!hasNotchScreen_MIUI(context)) {
                Log.i(TAG, "not MIUI notch screen!");
                return;
            }
            Log.i(TAG, "MIUI notch screen!");
            isNotchScreen = true;
            notchSize = getNotchSize_MIUI(context);
            // Reads a global setting that defaults to 0; only 0 lets content extend into the notch
            // area.
            int forceBlack = Settings.Global.getInt(context.getContentResolver(), "force_black", 0);
            Log.i(TAG, "forceBlack:" + forceBlack);
            if (forceBlack == 0) {
                // 正常模式，显示刘海屏。
                Log.i(TAG, "MIUI notch area default");
                // On P and later the platform cutout mode is used instead of the reflective call.
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.P){//Android P
                    useNotch_P(window);
                    isSystemNotchAreaShowing = true;
                    Log.i(TAG, "MIUI use notch screen in Android P");
                }else{
                    //Android P 以下通过反射调用 addExtraFlags(0x00000100|0x00000200)
                    try {
                        // Looks up addExtraFlags on Window at run time; where the method does not
                        // exist, this throws and the catch records that the notch area is not
                        // used.
                        Method ex = Window.class.getMethod("addExtraFlags", new Class[]{int.class});
                        ex.invoke(window, 0x00000100 | 0x00000200);
                        Log.i(TAG, "MIUI use notch screen");
                        isSystemNotchAreaShowing = true;
                    } catch (Exception e) {
                        // isNotchScreen and notchSize stay set even when this call fails.
                        isSystemNotchAreaShowing = false;
                        Log.e(TAG, "MIUI addExtraFlags not found.");
                    }
                }
            } else {
                // hide notch area
                Log.i(TAG, "MIUI notch area hide");
            }
        }
    }

    /**
     * @return 是否是华为刘海屏
     */
    private static boolean hasNotchScreen_HW(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Calls a static method by reflection, so a device without that class simply reports
            // no notch.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "hasNotchInScreen Exception");
        } finally {
            // Returning from finally makes every failure path yield the initial false.
            return ret;
        }
    }

    public static int[] getNotchSize_HW(Context context) {
        // 0:width 1:height
        int[] ret = new int[2];
        ret[0] = 0;
        ret[1] = 0;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // On success the returned array replaces the {0, 0} default entirely; on any failure
            // the default comes back.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "getNotchSize Exception");
        } finally {
            return ret;
        }
    }

    // Initialization Huawei code
    private static void initScreenParam_HW(Context context, Window window) {
        if (window != null) {
            // Both the window check and the notch check must pass before any static field is
            // written.
            if (!hasNotchScreen_HW(context)) {
                Log.i(TAG, "not huawei notch screen!");
                return;
            }
            Log.i(TAG, "huawei notch screen!");
            isNotchScreen = true;
            notchSize = getNotchSize_HW(context);
            // Same secure setting that checkNotchAreaShowing_HW_P reads: 0 means the notch area is
            // shown, and any other value skips the window changes.
            int displayNotch = Settings.Secure.getInt(context.getContentResolver(),
                    "display_notch_status", 0);
            Log.i(TAG, "display_notch_status:" + displayNotch);
            if (displayNotch==0){
                //0 notch area show
                Log.i(TAG, "huawei notch area default");
                // lp is used only by the reflective branch below P; the P branch fetches its own
                // copy inside useNotch_P.
                WindowManager.LayoutParams lp = window.getAttributes();
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.P){//Android P
                    useNotch_P(window);
                    isSystemNotchAreaShowing = true;
                    Log.i(TAG, "huawei use notch screen in Android P");
                }else{
                    try {
                        // Wraps the window's LayoutParams in the vendor helper and adds
                        // FLAG_NOTCH_SUPPORT through it; if the class or method is missing, the
                        // catch records that the notch area is not used.
                        Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
                        Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
                        Object layoutParamsExObj = con.newInstance(lp);
                        Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
                        method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
                        Log.i(TAG, "huawei use notch screen");
                        isSystemNotchAreaShowing = true;
                    } catch (Exception e) {
                        isSystemNotchAreaShowing = false;
                        Log.e(TAG, "huawei add notch screen flag api error");
                    }
                }
            }else{
                //1 notch area hide
                Log.i(TAG, "huawei notch area hide");
            }
        }
    }

    private static boolean hasNotchScreen_OPPO(Context context) {
        // Notch presence is taken from a declared system feature rather than from a property or
        // reflection.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static int[] getNotchSize_OPPO(Context context) {
        // 0:width 1:height
        int[] ret = new int[2];
        ret[0] = 0;
        // Fixed size: width 0 and height 80 pixels, independent of screen density.
        ret[1] = 80;
        return ret;
    }

    // Initialization OPPO Code
    private static void initScreenParam_OPPO(final Context context, final Window window) {
        if (window == null){
            return;
        }
        // Without the feature, nothing is changed.
        if (hasNotchScreen_OPPO(context)){
            Log.i(TAG, "OPPO notch screen!");
            isNotchScreen = true;
            notchSize = getNotchSize_OPPO(context);
            Log.i(TAG, "OPPO BUILD.VERSION:"+Build.VERSION.SDK_INT);
            // Below P, no cutout mode exists, so the code instead re-applies the full-screen flags
            // each time the system UI reappears.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.P){//Android P
                useNotch_P( window);
                Log.i(TAG, "OPPO use notch screen in Android P");
            }else{
                //系统UI重新显示时，再次设置全屏沉浸式
                window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        Log.i(TAG, "OPPO onSystemUiVisibilityChange visibility: " + visibility);
                        // SYSTEM_UI_FLAG_VISIBLE is 0, so this fires only when no system UI
                        // visibility flags are set.
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            //设置沉浸式
                            setFullScreenWithSystemUi(window);
                        }
                    }
                });
            }
            Log.i(TAG, "OPPO use notch screen");
            // Set on both branches, after the P or pre-P handling.
            isSystemNotchAreaShowing = true;
        }
        else{
            Log.i(TAG, "not OPPO notch screen!");
        }
    }

    //强制把界面顶高到刘海区
    public static void setFullScreenWithSystemUi(Window window) {
        View decorView = window.getDecorView();
        // Combines layout flags that let content lay out behind the status and navigation bars
        // with flags that hide them, plus sticky immersive mode added on the next line.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private static boolean hasNotchScreen_SmartisanOS(Context context) {
        boolean result = false;
        try {
            Class DisplayUtilsSmtClass = Class.forName("smartisanos.api.DisplayUtilsSmt");
            Method method = DisplayUtilsSmtClass.getMethod("isFeatureSupport", int.class);
            // Static method invoked by reflection with argument 1; any failure, including a
            // missing class, leaves the result false.
            result = (boolean) method.invoke(DisplayUtilsSmtClass, 1);
        } catch (Exception e) {
            Log.i(TAG, "Smartisanos" + e.getMessage());
        }
        return result;
    }

    public static int[] getNotchSize_SmartisanOS(Context context) {
        // 0:width 1:height
        int[] ret = new int[2];
        // Fixed width 100 and height 82 pixels, independent of density.
        ret[0] = 100;
        ret[1] = 82;
        return ret;
    }

    // Initialization SmartisanOS code
    private static void initScreenParam_SmartisanOS(final Context context, final Window window) {
        if (window == null){
            return;
        }
        // On a detected notch, only the static fields are set; the window itself is not changed.
        if (hasNotchScreen_SmartisanOS(context)){
            Log.i(TAG, "SmartisanOS notch screen!");
            isNotchScreen = true;
            notchSize = getNotchSize_SmartisanOS(context);
            Log.i(TAG, "SmartisanOS use notch screen");
            isSystemNotchAreaShowing = true;
        }
        else{
            Log.i(TAG, "not SmartisanOS notch screen!");
        }
    }

    private static boolean hasNotchScreen_VIVO(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            // Loads a system class by name; if it is missing or the call fails, the empty catch
            // leaves ret false.
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(FtFeature, 0x00000020);
        } catch (Exception e) {
        } finally {
            return ret;
        }
    }

    public static int[] getNotchSize_VIVO(Context context){
        // 0:width 1:height
        int[] ret = new int[2];
        ret[0] = 0;
        ret[1] = 0;
        try {
            // Converts fixed dp sizes to pixels: at density 3.0, 100 dp becomes 300 px and 27 dp
            // becomes 81 px, truncated toward zero by the int cast.
            ret[0] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, context.getResources().getDisplayMetrics());
            ret[1] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, context.getResources().getDisplayMetrics());
        }catch (Exception e){
            Log.e(TAG, "Can not get Vivo notch size");
        }
        return ret;
    }

    // Initialization VIVO code
    private static void initScreenParam_VIVO(final Context context, final Window window) {
        if (window == null){
            return;
        }
        if (hasNotchScreen_VIVO(context)){
            Log.i(TAG, "VIVO notch screen!");
            isNotchScreen = true;
            notchSize = getNotchSize_VIVO(context);
            // Set before the window is configured, so it stays true on both branches.
            isSystemNotchAreaShowing = true;
            // Mirrors the OPPO path: cutout mode on P and later, and the full-screen re-apply
            // listener below P.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.P){//Android P
                useNotch_P( window);
                Log.i(TAG, "VIVO use notch screen in Android P");
            }else{
                //系统UI重新显示时，再次设置全屏沉浸式
                window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        Log.i(TAG, "VIVO onSystemUiVisibilityChange visibility: " + visibility);
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            //设置沉浸式
                            setFullScreenWithSystemUi(window);
                        }
                    }
                });
            }
        }
        else{
            Log.i(TAG, "not VIVO notch screen!");
        }
    }
}
