/*
 * SQLite store, kept per app key, of how many times each helper message was counted on a given
 * day, in a table of uuid, date and count. getMessageCount reads only today's row, so counts from
 * earlier days are not returned.
 */
package com.fenroza.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class HelperMessageDatabase extends SQLiteOpenHelper {
    /**
     * Day-granularity key in the default locale; the formatter is static and shared by all
     * instances.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public HelperMessageDatabase(Context context, String appKey) {
        // The database sits in a folder named after the app key under the app data directory, at
        // schema version 1.
        super(context, context.getApplicationInfo().dataDir + "/" + appKey + "/HelperMessagesDB", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages_frequency(uuid text, date text, count int)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored count and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS messages_frequency");
        onCreate(db);
    }

    public final int getMessageCount(String uuid) {
        int count = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("messages_frequency", new String[]{"count"}, "uuid=? and date=?", new String[]{uuid, dateFormat.format(new Date())}, null, null, null);
            // No row for this uuid today means a count of 0.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return 0;
            }
            count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch (Exception e) {
            Logger.log("HelperMessageDB", "Failed to get count");
            return count;
        }
    }
}
