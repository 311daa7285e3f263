/*
 * Keeps an index of sessions in one SQLite file, ApxSessionInfo, under the session directory. Each
 * row holds a session's id, id source, full JSON and launch time. insertSession and updateSession
 * write rows, listSessions and getSession read them back as maps from column name to string, and
 * removeSession deletes by id. The row methods are synchronized on the helper, and most failures
 * are caught, showing up as an empty list or a zero count.
 */
package com.fenroza.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SessionIndexDatabase extends SQLiteOpenHelper{

    /**
     * sessionid has no unique constraint, so nothing here prevents several rows for one id.
     */
    private String createSql = "CREATE TABLE session( sessionid text, devicetype text, sessiondata text, date text)";

    public SessionIndexDatabase(Context context, String sessdir) {
        // Schema version 1; onUpgrade drops the table, which loses the whole index.
        super(context, context.getApplicationInfo().dataDir + "/" + sessdir + "/ApxSessionInfo", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(this.createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop Table
        db.execSQL("DROP TABLE IF EXISTS session");
        // Create Table
        this.onCreate(db);
    }

    /**
     * Adds a new row even when the id is already indexed, so calling it twice leaves two rows;
     * sessiondata is the session's JSON at the moment of the call.
     */
    public synchronized final void insertSession(Session session) {
        try {
            SQLiteDatabase sessionDB = this.getWritableDatabase();
            ContentValues ci = new ContentValues();
            ci.put("sessionid", session.sessionId);
            ci.put("devicetype", session.idSource); // deviceType
            ci.put("sessiondata", session.toFullJson().toString());
            ci.put("date", session.launchTime);
            sessionDB.insert("session", null, ci);
            sessionDB.close();
        } catch (Exception ignore) { }
    }

    /**
     * Rewrites every row whose sessionid matches and returns how many changed; it returns 0 when
     * no row exists yet, and it inserts nothing in that case.
     */
    public synchronized final int updateSession(Session session) {
        int updated = 0;
        try {
            SQLiteDatabase sessionDB = this.getWritableDatabase();
            ContentValues ci = new ContentValues();
            ci.put("sessionid", session.sessionId);
            ci.put("devicetype", session.idSource); // deviceType
            ci.put("sessiondata", session.toFullJson().toString());
            ci.put("date", session.launchTime);
            updated = sessionDB.update("session", ci, "sessionid=?", new String[] {session.sessionId});
            sessionDB.close();
        } catch (Exception ignore) { 
        }
        return updated;
    }

    public synchronized final List<HashMap<String, String>> listSessions() {
        List<HashMap<String, String>> sessions = new ArrayList<HashMap<String, String>>();
        try {
            SQLiteDatabase sessionDB = this.getReadableDatabase();
            String rawSql = "SELECT * FROM session";
            HashMap<String, String> meta = null;
            Cursor reader = sessionDB.rawQuery(rawSql, null);
            // getCount keeps an empty table from entering the do loop, which reads a row before
            // checking moveToNext.
            if (reader != null && reader.getCount() > 0) {
                reader.moveToFirst();
                do {
                    meta = new HashMap<String, String>();
                    // Reads by position, relying on SELECT * returning the table order sessionid,
                    // devicetype, sessiondata, date.
                    meta.put("sessionid", reader.getString(0));
                    meta.put("devicetype", reader.getString(1));
                    meta.put("sessiondata", reader.getString(2));
                    meta.put("date", reader.getString(3));
                    sessions.add(meta);
                } while (reader.moveToNext());
            }
            reader.close();
        } catch (Exception ignore) { }
        return sessions;
    }
    
    /**
     * Returns a list because one id can have several rows; an unknown id gives an empty list.
     */
    public synchronized final List<HashMap<String, String>> getSession(String sessionId) {
        List<HashMap<String, String>> sessions = new ArrayList<HashMap<String, String>>();
        try {
            SQLiteDatabase sessionDB = this.getReadableDatabase();
            String[] selectParams = {"sessionid", "devicetype", "sessiondata", "date"};
            String whereClause = "sessionid=?";
            HashMap<String, String> meta = null;
            Cursor reader = sessionDB.query("session", selectParams, whereClause, new String[]{sessionId}, null, null, null, null);

            if (reader != null && reader.moveToFirst()) {
                do {
                    meta = new HashMap<String, String>();
                    meta.put("sessionid", reader.getString(0));
                    meta.put("devicetype", reader.getString(1));
                    meta.put("sessiondata", reader.getString(2));
                    meta.put("date", reader.getString(3));
                    sessions.add(meta);
                } while (reader.moveToNext());
            }
            reader.close();
        } catch (Exception ignore) { }
        return sessions;
    }

    public synchronized final void removeSession(String sessionId) {
        try {
            SQLiteDatabase sessionDB = this.getWritableDatabase();
            String whereClause = "sessionid=?";
            int rows = sessionDB.delete("session", whereClause, new String[]{sessionId});
            // Zero means no row had this id; the method only logs a warning.
            if (rows == 0) {
                Log.w("SessionIndexDatabase", new StringBuilder("Failed to remove ").append(sessionId).append(" from list").toString());
            }
            sessionDB.close();
        } catch (Exception e) {
            Log.w("SessionIndexDatabase", "Failed to remove " + sessionId + " from list", e);
        }
    }

}
