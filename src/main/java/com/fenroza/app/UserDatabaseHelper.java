/*
 * Keeps one user record in a SQLite table named user and migrates it across schema changes.
 * toContentValues always writes id "1", which ApxController.saveUser matches with id=? to update
 * that row or insert it once. getUser reads the first row by column position, in the order
 * createSql declares, so the two must change together. On any version change, onUpgrade reads the
 * old row with readOldUser, drops and recreates the table, then writes the row back in the new
 * layout.
 */
package com.fenroza.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Column order here fixes the cursor indices: id 0, CustomUserID 1, DeviceID 2, CustomUserData
     * 3, InstallationDate 4, AcquisitionSource 5, HardwareModel 6, RegistrationToken 7.
     */
    private String createSql = ("CREATE TABLE " + "user" + "( " + "id" + " text" + ", " + "CustomUserID" + " text, " + "DeviceID" + " text, " + "CustomUserData" + " text, " + "InstallationDate" + " text, " + "AcquisitionSource" + " text, " + "HardwareModel" + " text, " + "RegistrationToken" + " text)");

    UserDatabaseHelper(Context context) {
        // Opens ApxUserDB inside ApxUserDatabases under the app's data directory at version 6; an
        // older stored version triggers onUpgrade.
        super(context, context.getApplicationInfo().dataDir + "/ApxUserDatabases" + "/ApxUserDB", (SQLiteDatabase.CursorFactory) null, 6);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL(this.createSql);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs the same migration for any pair of versions; the old row must be read before the
        // drop, and a null result from an empty table or a read error means nothing is reinserted.
        SdkUserInfo oldUser = readOldUser(database);
        database.execSQL("DROP TABLE IF EXISTS user");
        onCreate(database);
        if (oldUser != null) {
            database.insert("user", null, toContentValues(oldUser));
        }
    }

    public static ContentValues toContentValues(SdkUserInfo user) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", "1");
        // CustomUserID takes the user's sessionId, and id is fixed at "1", so saveUser's upsert
        // keeps a single row.
        contentValues.put("CustomUserID", user.sessionId);
        contentValues.put("DeviceID", user.getAndroidId());
        // Properties are stored as their JSON text, or null when absent; getUser parses this text
        // back.
        contentValues.put("CustomUserData", user.userProperties != null ? user.userProperties.toString() : null);
        contentValues.put("InstallationDate", user.getInstallTime());
        contentValues.put("AcquisitionSource", user.acquisitionSource);
        contentValues.put("HardwareModel", user.getDeviceModel());
        contentValues.put("RegistrationToken", user.deviceRegistrationToken);
        return contentValues;
    }

    /**
     * Never returns null. With no row, or on any error, it returns a fresh SdkUserInfo and logs
     * the error. The database is closed after every read.
     */
    public final synchronized SdkUserInfo getUser() {
        SdkUserInfo user = new SdkUserInfo();
        SQLiteDatabase readableDatabase = null;
        Cursor cursor = null;
        try {
            readableDatabase = getReadableDatabase();
            cursor = readableDatabase.query("user", null, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Indices follow createSql, skipping index 0, the id column.
                user.sessionId = cursor.getString(1);
                user.androidId = cursor.getString(2);
                String string = cursor.getString(3);
                if (string != null) {
                    try {
                        // Malformed stored JSON is ignored, leaving userProperties as a new
                        // SdkUserInfo has it.
                        user.userProperties = new JSONObject(string);
                    } catch (JSONException e) {
                    }
                }
                user.installTime = cursor.getString(4);
                user.acquisitionSource = cursor.getString(5);
                user.deviceModel = cursor.getString(6);
                user.deviceRegistrationToken = cursor.getString(7);
            }
        } catch (Exception e) {
            ApxController.getInstance().logError("GET_USER_DATA_FAILED", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        }
        return user;
    }

    // Reads a row of the previous schema, in which CustomUserID is the first column.
    private synchronized SdkUserInfo readOldUser(SQLiteDatabase database) {
        SdkUserInfo user = null;
        Cursor query = null;
        try {
            query = database.query("user", null, null, null, null, null, null, null);
            if (query != null && query.moveToFirst()) {
                user = new SdkUserInfo();
                HashMap<String, String> properties = new HashMap<>();
                // Every row is visited: scalar fields end with the last row's values, and
                // properties from all rows merge, with later keys overwriting earlier ones.
                do {
                    user.sessionId = query.getString(0);
                    user.androidId = query.getString(1);
                    user.installTime = query.getString(3);
                    user.acquisitionSource = query.getString(4);
                    user.deviceModel = query.getString(5);
                    user.deviceRegistrationToken = query.getString(6);
                    try {
                        if (query.getString(2) != null) {
                            JSONObject json = new JSONObject(query.getString(2));
                            Iterator<String> keys = json.keys();
                            while (keys.hasNext()) {
                                String next = keys.next();
                                // getString turns non-string JSON values into text, so numbers are
                                // kept as strings.
                                properties.put(next, json.getString(next));
                            }
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                } while (query.moveToNext());
                // Applied once, after every row has been read.
                user.putUserProperties(properties);
            }
        } catch (Exception e) {
            ApxController.getInstance().logError("GET_OLD_UDATA_FAILED", e);
        } finally {
            // Only the cursor is closed; the database belongs to the upgrade in progress, and
            // onUpgrade keeps using it.
            if (query != null) {
                query.close();
            }
        }
        return user;
    }
}
