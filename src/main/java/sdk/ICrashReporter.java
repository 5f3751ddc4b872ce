/*
 * Static front end that loads sdk.CrashReporter by name, keeps it in sInstance and passes uid, log
 * and user-data calls on to it. Every static method does nothing while sInstance is null, and the
 * protected hooks are empty defaults for the subclass to fill.
 */
package sdk;

import android.util.Log;

import java.lang.reflect.Constructor;

public abstract class ICrashReporter {
    protected static ICrashReporter sInstance;

    public static void init() {
        try {
            // This needs a public no-argument constructor. If the class is absent or construction
            // fails, the error is logged, sInstance stays null and initReport is skipped.
            Constructor constructor = Class.forName("sdk.CrashReporter").getConstructor();
            sInstance = (ICrashReporter) constructor.newInstance();
        } catch (Exception e) {
            Log.i("CrashReport","[error] no sdk.CrashReport found!");
            e.printStackTrace();
        }
        if(sInstance != null) {
            sInstance.initReport();
        }
    }

    public static void setReportUid(String uid) {
        if(sInstance != null) {
            sInstance.setUid(uid);
        }
    }

    public static void reportLog(String log) {
        if(sInstance != null) {
            sInstance.report(log);
        }
    }

    public static void setUserData(String key, String value){
        if(sInstance != null){
            sInstance.putUserData(key,value);
        }
    }

    protected void initReport() {

    }
    protected void setUid(String uid) {

    }
    protected void report(String log) {

    }
    protected void putUserData(String key, String value) {

    }
}
