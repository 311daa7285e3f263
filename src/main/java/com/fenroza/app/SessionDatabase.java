/*
 * Stores one session's samples and observations in a per-session SQLite file at
 * dataDir/sessdir/sessionid. writeMonitored receives a map from tick time to samples and turns
 * each time into one monitoreddata row with one column per metric. readMonitored turns a time
 * range back into per-column lists of (value, time) pairs. Observations are rows tagged with an
 * observation id and are read back grouped by id. The database methods are synchronized on the
 * helper, and most failures are caught, showing up only as an empty result, -1 or 0.
 */
package com.fenroza.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SessionDatabase extends SQLiteOpenHelper {

    /**
     * writeMonitored picks columns through ColumnMapper, so the names it returns must exist here.
     * time is the primary key, so a tick has at most one row. Columns declared int get integer
     * affinity, so numeric strings written to them are stored as integers.
     */
    private String monitoredSchema = "CREATE TABLE monitoreddata( time int, MemoryResident int, Events text, CPUUser int, " +
            "Battery int, NetworkReceiveBytes int, FPS int, NetworkSendBytes int, Network int, NetworkSendPackets int, " +
            "MemoryResidentPeak int, NetworkReceivePackets int, BatterySystem int, SystemEvents text, " +
            "MemoryVirtual int, UIHierarchy text, Memory REAL, Navigation text, Crashes text, NetworkTask text, " +
            "CPU REAL, CPUSystem int, BatteryUser int, EventResponsiveness int, NetworkType text, " +
            "NetworkStrength REAL, Disk text, PRIMARY KEY(time))";
    /**
     * With no key, the same observationid can appear in many rows; time is declared int, so the
     * stringified time that insertObservation writes is stored as an integer.
     */
    private String observationSchema = "CREATE TABLE observationdata( time int, observationid text, observation text)";
    private String directory;
    private ColumnMapper columnMapper;

    public SessionDatabase(Context context, String sessdir, String sessionid) {
        // Opening a file created with another version calls onUpgrade or onDowngrade, and both of
        // them recreate the tables.
        super(context, context.getApplicationInfo().dataDir + "/" + sessdir + "/" + sessionid, null, 2);
        // Kept so deleteDatabase can rebuild the same path; SQLiteOpenHelper does not open the
        // file until the first getWritableDatabase or getReadableDatabase call.
        directory = sessdir;
        columnMapper  = ColumnMapper.getInstance();
    }

    @Override
    public void onCreate(SQLiteDatabase mkdb) {
        // Runs within that first open call when the file is new.
        mkdb.execSQL(this.monitoredSchema);
        mkdb.execSQL(observationSchema);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old tables are dropped and recreated rather than migrated, so data from the earlier
        // schema version is lost.
        db.execSQL("DROP TABLE IF EXISTS monitoreddata");
        db.execSQL("DROP TABLE IF EXISTS observationdata");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reuses the upgrade path, so opening a file with a newer version also drops both tables.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Works as an upsert per tick: for each time key it builds one set of column values, updates
     * the row with that time and inserts only when no row matched. The update touches only the
     * given columns, so metrics written for the same time by an earlier flush keep their values.
     * Within one tick, a second sample of the same type overwrites the first in vals.
     */
    synchronized final void writeMonitored(HashMap<Long, ArrayList<MetricSample>> snapshot) {
        try {
            SQLiteDatabase sessionDB = this.getWritableDatabase();
            for (Map.Entry<Long, ArrayList<MetricSample>> monitoredList : snapshot.entrySet()) {
                ArrayList<MetricSample> events = monitoredList.getValue();
                ContentValues vals = new ContentValues();
                for (MetricSample m : events) {
                    // CPU and MEMORY are stored in REAL columns
                    if(m.type.equals(Feature.Metric.CPU) || m.type.equals(Feature.Metric.MEMORY)) {
                        vals.put(columnMapper.getColumnName(m.type), (Double)m.value);
                    }else {
                        // Other values go in as strings; in int columns SQLite turns numeric text
                        // such as "42" into an integer, which readMonitored later sees as
                        // FIELD_TYPE_INTEGER.
                        vals.put(columnMapper.getColumnName(m.type), String.valueOf(m.value));
                    }


                }
                vals.put("time", monitoredList.getKey());

                // The string argument is compared with the integer time column, and SQLite applies
                // that column's numeric affinity to it.
                String time = String.valueOf((monitoredList.getKey()));
                if (sessionDB != null) {
                    int rows = sessionDB.update("monitoreddata", vals, "time=?", new String[]{time});
                    if (rows == 0) {
                        sessionDB.insert("monitoreddata", null, vals);
                    }
                }
            }
            // Reached only after every time key has been written.
            sessionDB.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns -1 when getType throws; -1 matches no Cursor.FIELD_TYPE_ constant, so callers skip
     * that cell.
     */
    private static int columnType(Cursor reader, int colIndex) {
        int type = -1;
        try {
            type = reader.getType(colIndex);
        } catch (Exception ignore) {
        }
        return type;
    }
    
    /**
     * Appends (value, time) to colName's list and creates the list on first use; the time column
     * itself is never added. For example, CPU 1.5 at time 3 becomes Pair(1.5, 3) in result["CPU"].
     */
    private static void addColumnValue(String colName, Integer time, Object value, HashMap<String, ArrayList> result) {
        if (!colName.equals("time")) {
            ArrayList<Pair> colValues = null;
            if (result.get(colName) == null) {
                colValues = new ArrayList<Pair>();
                result.put(colName, colValues);
            } else {
                colValues = result.get(colName);
            }
            colValues.add(new Pair(value, time));
        }
    }
    
    /**
     * Both bounds are inclusive and rows come back ordered by time, so each column's list is in
     * ascending time order. NULL cells are skipped, so a metric missing at a tick has no pair
     * there. On failure, the pairs gathered so far are returned.
     */
    public synchronized final HashMap<String, ArrayList> readMonitored(Long startTime, Long endTime) {
        SQLiteDatabase sessionDB = null;
        Cursor reader = null;
        HashMap<String, ArrayList> result = new HashMap<String, ArrayList>();
        try {
            sessionDB = this.getReadableDatabase();
            reader = sessionDB.query("monitoreddata", null, " time >=? AND time <=?", 
                    new String[] {String.valueOf(startTime),  String.valueOf(endTime)}, null, null, "time", null);
            if (reader != null && reader.moveToFirst()) {
                // A column count, not a row count.
                int rows = reader.getColumnCount();
                Integer time = 0;
                do{
                    for (int i = 0; i < rows; i++) {
                        String colName = reader.getColumnName(i);
                        int fieldType = columnType(reader,i);
                        switch(fieldType) {
                            case Cursor.FIELD_TYPE_INTEGER:{
                                Integer value = reader.getInt(i);
                                // time is the table's first column, so SELECT * yields it before
                                // the row's other cells, and they are paired with this row's time.
                                if (colName.equals("time")) {
                                    time = value;
                                    // continue moves to the next column, so time is never stored
                                    // as a value.
                                    continue;
                                }
                                addColumnValue(colName, time, value, result);
                                break;
                            }
                            // The REAL columns CPU, Memory and NetworkStrength arrive here as
                            // Double.
                            case Cursor.FIELD_TYPE_FLOAT: {
                                Double value = reader.getDouble(i);
                                addColumnValue(colName, time, value, result);
                                break;
                            }
                            case Cursor.FIELD_TYPE_STRING: {
                                String value = reader.getString(i);
                                addColumnValue(colName, time, value, result);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } 
                }while(reader.moveToNext());
            }
        } catch (Exception ignore) {
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (null != sessionDB) {
                sessionDB.close();
            }
        }
        return result;
    }
    
    /**
     * Groups observation text by observationid in time order: rows (1, "a", x) and (2, "a", y)
     * give result["a"] = [x, y]. Cells come in table order (time, observationid, observation), so
     * eventId is set before the text that belongs to it. time is stored as an integer, so the
     * STRING check skips it.
     */
    public synchronized final HashMap<String, ArrayList> readObservations() {
        SQLiteDatabase sessionDB = null;
        Cursor reader = null;
        HashMap<String, ArrayList> result = new HashMap<String, ArrayList>();
        try {
            sessionDB = this.getReadableDatabase();
            reader = sessionDB.query("observationdata", null, null, null, null, null, "time", null);

            if (reader != null && reader.moveToFirst()) {
                int rows = reader.getColumnCount();
                String eventId = null;
                do {
                    for (int i = 0; i < rows; i++) {
                        String colName = reader.getColumnName(i);
                        int fieldType = columnType(reader,i);
                        if (fieldType == Cursor.FIELD_TYPE_STRING) {
                            String value = reader.getString(i);
                            if (colName.equals("observationid")) {
                                if (!result.containsKey(value)) {
                                    result.put(value, new ArrayList());
                                }
                                eventId = value;
                                continue;
                            } else {
                                ArrayList eventList = result.get(eventId);
                                eventList.add(value);
                                result.put(eventId, eventList);
                            }
                        }

                    }
                } while (reader.moveToNext());
            }
        } catch (Exception ignore) {
        } finally {
            if (null != reader) {
                reader.close();
            }
            if (sessionDB != null) {
                sessionDB.close();
            }
        }
        return result;
    }

    /**
     * Every value is stringified with String.valueOf, so a missing key is stored as the text
     * "null". Returns the new row id, or -1 when the insert fails or an exception occurs first.
     */
    synchronized final long insertObservation(HashMap<String, Object> observationDetails) {
        SQLiteDatabase sessionDB = null;
        long rows = -1;
        try {
            sessionDB = this.getWritableDatabase();
            ContentValues ci = new ContentValues();
            Object time = observationDetails.get("time");
            ci.put("observation", String.valueOf(observationDetails.get("observation")));
            ci.put("observationid", String.valueOf(observationDetails.get("observationid")));
            ci.put("time", String.valueOf(time));
            rows = sessionDB.insert("observationdata", null, ci);
            if (rows == -1) {
                new StringBuilder("Failed to insert observation Data: ").append(String.valueOf(ci));
            }
            sessionDB.close();
        } catch (Exception e) { 
        }
        return rows;
    }

    /**
     * Deletes every row with this id and returns the count; 0 means none matched or the delete
     * failed.
     */
    synchronized final int deleteObservations(String observationId) {
        SQLiteDatabase sessionDB = null;
        int rows = 0;
        try {
            sessionDB = this.getWritableDatabase();
            rows = sessionDB.delete("observationdata", "observationid=?", new String[]{observationId});
            sessionDB.close();
        } catch (Exception e) { 
        }
        return rows;
    }

    /**
     * Builds the path from the ApxController context and this helper's directory. Returns false if the
     * file does not exist or cannot be deleted.
     */
    synchronized final boolean deleteDatabase(String dbname) {
        boolean deleted = false;
        // Matches the path the constructor used only when dbname is the session id this helper was
        // built with.
        String filePath = ApxController.getContext().getApplicationInfo().dataDir + "/" + directory + "/" + dbname;
        File file = new File(filePath);

        if(file.exists()) {
            deleted = file.delete();
        } else {
            String.format("db with id: %s DOES NOT EXIST", dbname);
        }

        if(deleted) {
            new StringBuilder("Successfully removed ").append(dbname).append(" db");
        } else {
            new StringBuilder("FAILED!! to removed ").append(dbname).append(" db");
        }
        return deleted;
    }    
}
