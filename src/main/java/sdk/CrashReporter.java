/*
 * Sets up the CrashSight crash reporter from the app's package info and manifest metadata, then
 * forwards user id, custom key/value pairs and caught-error logs to it. ICrashReporter.init builds
 * this class by reflection and calls initReport once. The other overrides hold no state and pass
 * straight through to static CrashReport calls. Every failure inside initReport is printed and
 * swallowed.
 */
package sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.uqm.crashsight.crashreport.CrashReport;

import java.util.LinkedHashMap;
import java.util.Map;

import sh.galvadex.hgame.platform.Platform;

public class CrashReporter extends ICrashReporter {
    @Override
    protected void initReport() {
        // Everything here depends on Platform already holding the Application; the same
        // application context is reused for the package lookups and the SDK calls.
        Application app = Platform.getInstance().getApplication();
        Context context = app.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        // Any exception in this block goes to the trailing catch and is only printed, and then
        // initCrashReport is never reached. An example is a missing package; manifest metadata
        // that is null reads as no REV_MODE.
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key reads as false, so the reporter is left enabled unless the manifest
            // sets REV_MODE to true.
            boolean revMode = appInfo.metaData != null && appInfo.metaData.getBoolean("REV_MODE", false);
            if (revMode) {
                // Only the enable flag changes here; the strategy setup and initCrashReport below
                // still run in this mode.
                CrashReport.enableCrashSight(false);
            }
            // The bitwise test is nonzero only when the build is marked debuggable, and then the
            // device is flagged as a development device.
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                CrashReport.setIsDevelopmentDevice(context, true);
            }
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
            strategy.setAppChannel(Platform.mChannelName);  //设置渠道
            strategy.setAppVersion(Platform.mVersionName);      //App的版本
            strategy.setAppPackageName(packageInfo.packageName);  //App的包名
            strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
                @Override
                public Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                              String errorMessage, String errorStack) {
                    // An empty map adds no extra key/value fields to the crash record.
                    Map<String, String> extra = new LinkedHashMap();
                    return extra;
                }

                @Override
                public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                                                               String errorMessage, String errorStack) {
                    // getBytes with a charset name declares a checked encoding exception, which is
                    // why this catch exists; returning null sends no extra bytes.
                    try {
                        return "Extra data.".getBytes("UTF-8");
                    } catch (Exception e) {
                        return null;
                    }
                }
            });

            // The server URL is set before initialisation so that the first upload already goes to
            // it.
            CrashReport.setServerUrl(SDKManager.CrashSightUrl);
            CrashReport.initCrashReport(context, SDKManager.CrashSightAppID, false,strategy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setUid(String uid) {
        CrashReport.setUserId(uid);
    }

    @Override
    protected void report(String log) {
        // The post goes through the current Activity's UI thread, so it needs Platform to hold a
        // non-null activity; the report is sent later, not during this call.
        Platform.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The log is wrapped in a Throwable so it is reported as a caught exception; the
                // string concatenation turns a null log into "null".
                CrashReport.postCatchedException(new Throwable("" + log));
            }
        });
    }

    @Override
    protected void putUserData(String key, String value) {
        Context context = Platform.getInstance().getApplication().getApplicationContext();
        CrashReport.putUserData(context,key,value);
    }
}
