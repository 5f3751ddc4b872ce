/*
 * Appends metric records, as JSON text, to the metrics table of the shared cache database through
 * a process-wide singleton. init must run first because it saves the context used to reach the
 * database and creates the instance. getInstance returns null before that.
 */
package altenor.obfuscated.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import altenor.obfuscated.util.DateFormatter;

public class MetricsLogger {

    private static MetricsLogger instance;

    private static Context appContext;

    private static final String[] columns = {"_id", "metric"};

    private MetricsLogger() {
    }

    public static MetricsLogger getInstance() {
        return instance;
    }

    public static void init(Context context) {
        appContext = context;
        instance = new MetricsLogger();
    }

    /**
     * Adds an "at" timestamp to the caller's object before storing it. A JSONException skips the
     * insert.
     */
    public void log(JSONObject metric) {
        CacheDatabase dbHelper = CacheDatabase.getInstance(appContext);
        try {
            metric.put("at", DateFormatter.format(new Date()));
            SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("metric", metric.toString());
            writableDatabase.insert("metrics", null, contentValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
