/*
 * Keeps one process-wide helper, built on the application context, that reads or deletes a stored
 * account row by app uid. The table is created at schema version 1 and onUpgrade changes nothing.
 * Reads go through getReadableDatabase and deletes through getWritableDatabase, which open the
 * file on first use.
 */
package com.galnotra.sdk.base.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

/** The remembered accounts of older SDK versions (one row per app uid). */
public class AccountSQLiteHelper extends SQLiteOpenHelper {
    private static final String TABLE = "account";
    private static AccountSQLiteHelper instance;

    private AccountSQLiteHelper(Context context) {
        super(context, "lilith_sdk_account.db", null, 1);
    }

    public static synchronized AccountSQLiteHelper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity alive.
            instance = new AccountSQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (app_uid INTEGER PRIMARY KEY, app_token TEXT, login_type INTEGER,"
                + " auth_type INTEGER, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public User queryAccountByAppUID(long appUid) {
        // Try-with-resources closes the cursor on every return path, and the uid is bound as an
        // argument.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT app_token, login_type, auth_type, name FROM " + TABLE
                + " WHERE app_uid = ?", new String[]{String.valueOf(appUid)})) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Columns are read by their position in the SELECT, and LoginType.parseValue merges
            // login_type and auth_type into one value.
            User user = new User(appUid, c.getString(0), LoginType.parseValue(c.getInt(1), c.getInt(2)));
            user.setName(c.getString(3));
            return user;
        }
    }

    public void deleteAccountByAppUID(long appUid) {
        getWritableDatabase().delete(TABLE, "app_uid = ?", new String[]{String.valueOf(appUid)});
    }
}
