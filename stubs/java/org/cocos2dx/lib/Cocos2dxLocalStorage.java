/*
 * Stand-in for the engine's local storage (org.cocos2dx.lib.Cocos2dxLocalStorage): the game's
 * key/value table in an SQLite database of the app.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Cocos2dxLocalStorage {
    private static SQLiteDatabase database;

    public static boolean init(String dbName, String tableName) {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            return false;
        }
        if (database != null) {
            database.close();
        }
        database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(key TEXT PRIMARY KEY,value TEXT)");
        return true;
    }
}
