/*
 * Stores key/value settings as text in the _meta table of the shared cache database, with typed
 * wrappers that turn ints and booleans into strings and back. Every write goes through putValue,
 * which replaces an existing row on conflict, and every read goes through readValue, which returns
 * null for a missing key.
 */
package altenor.obfuscated.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class MetaStore {

    private CacheDatabase dbHelper;

    public MetaStore(Context ctx) {
        dbHelper = CacheDatabase.getInstance(ctx);
    }

    /**
     * An empty key is rejected with false, and a null value deletes the key instead of storing it.
     */
    private boolean putValue(String key, String value) {
        if (TextUtils.isEmpty(key))
            return false;
        if (value==null) {
            return this.remove(key);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("val", value);
        // Succeeds unless the insert reports -1.
        return db.insertWithOnConflict(
                "_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)!=-1;
    }

    private String readValue(String key) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("_meta", new String[]{"val"},
                "key= ?", new String[]{key}, null, null, null);
        try {
            String value;
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            else {
                value = null;
            }
            return value;
        } finally {
            cursor.close();
        }
    }

    public String getString(String key) {
        return this.readValue(key);
    }

    public boolean putInt(String key, int value) {
        return this.putValue(key, value+"");
    }

    public boolean putString(String key, String value) {
        return this.putValue(key, value);
    }

    public boolean putBoolean(String key, boolean value) {
        // Booleans are stored as "t" or "f".
        return this.putValue(key, value ? "t" : "f");
    }

    /**
     * A missing key returns -1, the same as a stored -1. A stored value that is not an integer,
     * such as one written with putString, throws NumberFormatException.
     */
    public int getInt(String key) {
        String value = this.readValue(key);
        if (value==null) return -1;
        return Integer.parseInt(value);
    }

    /**
     * Any value other than "t", including a missing key, reads as false.
     */
    public boolean getBoolean(String key) {
        return this.readValue(key)!=null && this.readValue(key).equals("t");
    }

    public boolean hasKey(String key) {
        return this.readValue(key)!=null;
    }

    /**
     * Always returns true, whether or not a row existed.
     */
    public boolean remove(String key) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("_meta", "key = ?", new String[] { key });
        return true;
    }
}
