/*
 * Gives the app one shared SQLite cache through SQLiteOpenHelper; getInstance builds it lazily,
 * and onCreate lays out the four tables when the file is first created.
 */
package altenor.obfuscated.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import altenor.obfuscated.files.FilePaths;

/**
 * The one cache database of the storage package: settings (_meta), metric records (metrics) and
 * the help-article catalogue (categories, articles; an id may repeat across locales).
 */
public class CacheDatabase extends SQLiteOpenHelper {
    public static final String NAME = "altenor_cache.db";
    private static CacheDatabase instance;

    private CacheDatabase(Context context) {
        // Version 1 and no cursor factory; onCreate runs only while the database file does not
        // exist yet.
        super(context, NAME, null, 1);
    }

    /**
     * Synchronized so that two first callers cannot build two helpers; it keeps the application
     * context and initialises FilePaths, so resolvePath stops returning "" once the database is
     * reachable.
     */
    public static synchronized CacheDatabase getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            FilePaths.init(app);
            instance = new CacheDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE _meta (key TEXT PRIMARY KEY, val TEXT)");
        db.execSQL("CREATE TABLE metrics (_id INTEGER PRIMARY KEY AUTOINCREMENT, metric TEXT)");
        // Neither catalogue table has a primary key, so one _id can be stored once per locale.
        db.execSQL("CREATE TABLE categories (_id TEXT, name TEXT, locale TEXT)");
        db.execSQL("CREATE TABLE articles (_id TEXT, title TEXT, keywords TEXT, updated_at TEXT, category_id TEXT,"
                + " locale TEXT, content TEXT, striped_content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
