/*
 * Installs a process-wide default uncaught-exception handler once and chains it to the previously
 * installed one. On a crash it stops the tick scheduler and the executors, marks the session, and
 * builds an Incident. The incident holds the exception text and a dump of every thread's stack,
 * with the crashing thread's stack taken from the exception. For an OutOfMemoryError it only
 * updates the session and hands the incident to the "Crashes" listeners. Otherwise it flushes
 * pending data and sends the incident on an AsyncTask, then blocks until that task finishes before
 * passing the crash on.
 */
package com.fenroza.app;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class CrashHandler {

  private static CrashHandler instance;

  ApxController core = null;
  private ColumnMapper stackFormatter = null;
  CrashHandler() {
  }

  public static void install() {
    // Not synchronized; later calls are no-ops once an instance exists.
    if (instance == null) {
      instance = new CrashHandler();
      instance.core = ApxController.getInstance();
      instance.stackFormatter = ColumnMapper.getInstance();

      final CrashHandler crashHandler = instance;
      // Captured before the replacement so the new handler can forward to it last.
      final Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler =
              Thread.getDefaultUncaughtExceptionHandler();

      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public final void uncaughtException(Thread thread, Throwable ex) {
          final String crashCause = ex.toString();
          final ApxController core = crashHandler.core;

          core.tickScheduler.stop();
          TaskManager.pauseExecutors();
          core.sessionData.fatalError = "ApplicationCrash";
          core.sessionData.incidentsCount++;

          Map<Thread,StackTraceElement[]> stackTraceMap = Thread.getAllStackTraces();
          // Replaces the crashing thread's entry with the exception's frames, so the dump shows
          // where it was thrown.
          stackTraceMap.put(thread, ex.getStackTrace());
          StringBuilder stringBuilder = new StringBuilder();
          int stackCount = stackTraceMap.size();
          for (Map.Entry<Thread,StackTraceElement[]> entry: stackTraceMap.entrySet()) {
            Thread currentThread = entry.getKey();
            StackTraceElement[] stackElement  = entry.getValue();
            stringBuilder.append(ColumnMapper.formatStackTrace(currentThread, stackElement));
            // Adds a separator between entries but not after the last one.
            if (stackCount > 1) {
              stringBuilder.append("\n\n---\n\n");
              stackCount--;
            }
          }
          String allStacksDump = "Crashed Thread: "+thread.toString()+"\n"+ColumnMapper.formatThrowable(ex)+"\n\n---\n\n"+stringBuilder.toString();

          Long sessionId = core.tickScheduler.getTickCount();
          HashMap<String, Object> properties = new HashMap<>();
          properties.put("crash_cause", crashCause);
          properties.put("crashdata", allStacksDump);
          properties.put("CrashedThread", thread.getId());
          final Incident incident = new Incident("ApplicationCrash", properties, sessionId, IsoDateFormatter.getInstance().format(new Date()));

          if(crashCause.contains("OutOfMemoryError")){
            core.updateSession();
            core.notifyNamedListeners("Crashes", incident);
          }else{
            core.sessionState.endNavigation();
            long downloadSize = core.eventSender.getDownloadedBytes();
            // The value is set after construction to the total downloaded bytes and is queued
            // under the current tick count.
            MetricSample networkSample = new MetricSample(Feature.Metric.NETWORK_RECEIVE_BYTES, 0, 0L);
            networkSample.value = downloadSize;
            core.storage.queueEvent(core.tickScheduler.getTickCount() , networkSample);
            core.flushPendingData();

            AsyncTask task = new AsyncTask() {
              @Override
              protected Object doInBackground(Object[] params) {
                core.updateFirstSession();
                EventSender eventSender = core.eventSender;
                boolean success;
                // If the user has not opted in, the incident is not sent and goes to the listeners
                // instead, as it also does when the send fails.
                if (!core.optedIn) {
                  success = false;
                } else {
                  HashMap<String, ArrayList> body = new HashMap<>();
                  ArrayList incidents = new ArrayList<>();
                  incidents.add(incident.toJson().toString());
                  body.put("Crashes", incidents);
                  success = eventSender.sendIncidents(core.sessionData, body, eventSender.getSessionMetrics(core.sessionData), true).second;
                }
                if(!success){
                  core.notifyNamedListeners("Crashes", incident);
                }
                return null;
              }
            };

            try{
              // get() blocks the crashing thread until the background send ends; failures while
              // waiting are swallowed so the chain below still runs.
              task.execute().get();
            }catch (InterruptedException | ExecutionException | ConcurrentModificationException e){}
          }

          previousUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
      });
    }
  }
}
