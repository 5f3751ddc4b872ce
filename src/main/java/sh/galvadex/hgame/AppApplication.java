/*
 * Sets up process-wide state before any activity: AutoR, Platform app init, and channel and
 * version fields. These fields are read from the manifest meta-data into Platform statics that
 * AppActivity later reads, such as mPlatformName in sdkonCreate. attachBaseContext also hands the
 * base context to SDKHelper before onCreate runs.
 */
package sh.galvadex.hgame;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDexApplication;

import sdk.SDKHelper;

import sh.galvadex.hgame.platform.Platform;
import sh.galvadex.hgame.tools.AutoR;

public class AppApplication extends MultiDexApplication {

    private static AppApplication _instance;

    // 应用全局的Context
    private Context appContext;

    public void onCreate() {
        super.onCreate();

        AutoR.init(getApplicationContext());

        Platform.getInstance().initApp(this);

        initChannelInfo();
        // Assigned last, so getInstance returns null until onCreate has finished.
        _instance = this;
    }

    public static AppApplication getInstance(){
        return _instance;
    }

    private void initChannelInfo()
    {
        appContext = getApplicationContext();

        PackageManager pm = appContext.getPackageManager();
        try {
            PackageInfo appInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
            ApplicationInfo metaInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);

            // If the meta-data bundle is null, this first getString throws and the catch leaves
            // this and every later field unset. Absent keys give null here, while the two FLAVOR
            // keys default to an empty string.
            Platform.mWebAppMode    = metaInfo.metaData.getString("publishtype");
            Platform.mRegionDir     = metaInfo.metaData.getString("REGION_DIR");
            Platform.mPlatformName  = metaInfo.metaData.getString("PLATFORM_NAME");
            Platform.mChannelName   = metaInfo.metaData.getString("CHANNEL_NAME");
            Platform.mFlavorChannel = metaInfo.metaData.getString("FLAVOR_CHANNEL_NAME", "");
            Platform.mFlavorSDKName = metaInfo.metaData.getString("FLAVOR_SDK_NAME", "");
            // Stored as the strings True or False; for example, an absent OBB_MODE gives False.
            // PARK_MODE and SUBLILITH_MODE stay booleans.
            Platform.mObbMode       = metaInfo.metaData.getBoolean("OBB_MODE", false) ? "True" : "False";
            Platform.mParkMode      = metaInfo.metaData.getBoolean("PARK_MODE", false);
            Platform.mSubLilithMode = metaInfo.metaData.getBoolean("SUBLILITH_MODE", false);
            Platform.mRevMode       = metaInfo.metaData.getBoolean("REV_MODE", false) ? "True" : "False";

            Platform.mVersionName  = appInfo.versionName;
            Platform.mPackageName  = appInfo.packageName;
            // Stringified by concatenation, so a versionCode of 42 becomes 42 as text.
            Platform.mVersionCode  = "" + appInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void onTerminate()
    {
        super.onTerminate();
        Platform.getInstance().onApplicationTerminate();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Requests a garbage collection when the system reports low memory.
        System.gc();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Forwarded after super, so SDKHelper receives the base context before onCreate.
        SDKHelper.attachBaseContext(base);
    }

}
