/*
 * Coordinates per-session storage. Metric samples are buffered in memory by tick time, and on
 * ticks that are multiples of flushInterval a copy of the buffer goes to a background task that
 * writes it to the current session's SessionDatabase. startSession rebuilds the map of session
 * helpers from SessionIndexDatabase, prunes extra sessions and registers the new one. It has to
 * run before anything is stored, because with no helper for currentSessionId, flushed samples are
 * dropped and observations are not recorded. The shared maps are guarded by the manager's lock,
 * while the database calls in deleteObservation and the flush task run outside it.
 */
package com.fenroza.app;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SessionManager implements TickCallback {

    final class FlushTask implements Runnable {
        /**
         * Shallow copy taken by flush; once flush clears the buffer, queueEvent no longer reaches
         * these lists.
         */
        HashMap<Long, ArrayList<MetricSample>> pending;

        FlushTask(HashMap<Long, ArrayList<MetricSample>> snap) {
            pending = snap;
        }

        @Override
        public void run() {
            try {
                // Lowers priority so database writes compete less with foreground threads; a
                // failure to change priority is ignored.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            } catch (Exception e) {}
            // Write session
            writeToSession(pending);
        }
    }

    public int flushInterval;
    private int maxSessions;
    public String currentSessionId;
    private String baseDir; // Directory to hold database files
    private Context context;
    /**
     * Samples not yet written, keyed by tick time; this class reads and changes it only under the
     * manager's lock.
     */
    public HashMap<Long, ArrayList<MetricSample>> snapshots = null;
    public SessionIndexDatabase sessionInfo = null;
    public UserDatabaseHelper deviceInfo = null;
    /**
     * Maps a session id to its helper; holding a helper does not open its file.
     */
    public HashMap<String, SessionDatabase> sessions = null;

    public SessionManager(Context context, String dirName) {
        baseDir = dirName;
        snapshots = new HashMap<Long, ArrayList<MetricSample>>();
        sessions = new HashMap<String, SessionDatabase>();
        // Must stay non-zero, because onTimerTick computes time % flushInterval and a zero divisor
        // throws ArithmeticException.
        flushInterval = 10; // 10 ticks
        currentSessionId = "";
        maxSessions = 10;
        this.context = context;
        sessionInfo = new SessionIndexDatabase(context, baseDir);
        deviceInfo = new UserDatabaseHelper(context);
    }

    /**
     * ids is a copy, so removeSession can change sessions during the loop. Surplus ids are removed
     * in HashMap iteration order, which is unrelated to session age. With 13 known ids and
     * maxSessions 10, three ids other than the current one are removed, and removeSession also
     * deletes each one's index row and file.
     */
    private void pruneSessions() {
        List<String> ids = new ArrayList<String>(sessions.keySet());
        if (ids.size() > maxSessions) {
            // Remove sessions beyond the limit, never the current one
            int sessionsToRemove = ids.size() - maxSessions;
            String.format("Trying to remove %d sessions", sessionsToRemove);
            for (String key : ids) {
                if (!key.equalsIgnoreCase(currentSessionId)) {
                    removeSession(key);
                    sessionsToRemove--;
                    if (sessionsToRemove <= 0) {
                        break;
                    }
                }
            }
        }
    }

    public final synchronized void startSession(String newsession) {
        // Every indexed id gets a helper, so pruning counts sessions from earlier runs, and a new
        // helper replaces any held under the same id.
        List<HashMap<String, String>> sessionids = sessionInfo.listSessions();
        int counter = 0;
        for (HashMap<String, String> session : sessionids) {
            String sessid = session.get("sessionid");
            if (sessid != null) {
                counter += 1;
                String.format("%d. %s", counter, sessid);
                // This will keep reference of already existing DBs
                sessions.put(sessid, new SessionDatabase(context, baseDir, sessid));
            }
        }
        Integer.toString(counter);
        currentSessionId = newsession;
        new StringBuilder("CURRENT_SESSION_ID: ").append(currentSessionId);
        // Pruning runs before the new id is registered, so the new session is counted only if it
        // is already indexed, and the equalsIgnoreCase check protects it in that case.
        pruneSessions();
        sessions.put(currentSessionId, new SessionDatabase(context, baseDir, currentSessionId));
    }

    /**
     * Samples with the same time share one list, which later becomes one database row.
     */
    public final synchronized void queueEvent(long time, MetricSample event) {
        ArrayList<MetricSample> pending = snapshots.get(time);
        if (null == pending) {
            pending = new ArrayList<MetricSample>();
            snapshots.put(time, pending);
        }
        pending.add(event);
        snapshots.put(time, pending);
    }
    
    /**
     * Looks up the helper under the lock but deletes outside it; the helper's own methods are
     * synchronized. An unknown session id gives false.
     */
    public final boolean deleteObservation(String incidentid, String sessionid) {
        // get the session by id
        boolean deleted = false;
        SessionDatabase database;
        synchronized (this) {
            database = sessions.get(sessionid);
        }
        if (database != null) {
            int del = database.deleteObservations(incidentid);
            if (del != 0) {
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * Always inserts, so saving the same session twice adds a second index row.
     */
    public final void saveSession(Session session) {
        if (session != null) {
            sessionInfo.insertSession(session);
        }
    }
    
    /**
     * Builds the Session from the first returned row that has session data; returns null when the
     * id is not indexed.
     */
    public final Session loadSession(String id) {
        Session session = null;
        
        List<HashMap<String, String>> sessions = sessionInfo.getSession(id);
        for (HashMap<String, String> sdata : sessions) {
            String sessdata = sdata.get("sessiondata");
            if (sessdata != null) {
                session = new Session(sessdata);
                break;                
            }
        }
        return session;
    }

    /**
     * The current session can't be removed, and ids are compared ignoring case. The result is the
     * file deletion result, so false can still mean the map entry and index row were removed.
     */
    public final synchronized boolean removeSession(String sessionid) {
        boolean removed = false;
        if (sessionid != null && !sessionid.equalsIgnoreCase(currentSessionId)) {
            // get the session by id
            SessionDatabase database = sessions.get(sessionid);
            if (database != null) {
                sessions.remove(sessionid);
                // Remove Session from Session Database
                sessionInfo.removeSession(sessionid);

                // Remove Database file from disk
                removed = database.deleteDatabase(sessionid);
            }
        }
        return removed;
    }

    /**
     * Returns false when the current session has no helper or insertObservation returns -1.
     */
    public final synchronized boolean recordObservation(long time, String id, Incident event) {
        // get the current session
        SessionDatabase database = sessions.get(currentSessionId);
        boolean inserted = false;
        HashMap<String, Object> metaData = new HashMap<String, Object>();
        metaData.put("observation", event);
        metaData.put("observationid", id);
        metaData.put("time", time);
        if (database != null) {
            long rows = database.insertObservation(metaData);
            if (rows != -1) {
                inserted = true;
            }
        }
        return inserted;
    }

    /**
     * Copying and clearing under the lock means samples queued after this point go into new lists
     * and are written by a later flush.
     */
    private synchronized void flush() {
        HashMap<Long, ArrayList<MetricSample>> snap = (HashMap<Long, ArrayList<MetricSample>>) snapshots.clone();
        snapshots.clear();

        FlushTask taskList = new FlushTask(snap);
        AsyncTask.execute(taskList);
    }

    public final void writeToSession(HashMap<Long, ArrayList<MetricSample>> snap) {
        SessionDatabase session;
        synchronized (this) {
            // The current session is read at write time, so if startSession switched sessions
            // after the flush, these samples go to the new session.
            session = sessions.get(currentSessionId);
        }
        if (session != null && snap.size() != 0) {
            session.writeMonitored(snap);
        }
    }

    @Override
    public final void onTimerTick(long time) {

        // With flushInterval 10, ticks 0, 10, 20 and 30 flush and tick 25 does not.
        if (time % this.flushInterval == 0) {
            flush();
        }
    }
}
