/*
 * Reports an UndoObserver incident when an event of type 4 arrives within undoWindow of the
 * current navigation's start.
 */
package com.fenroza.app;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;

public final class UndoObserver implements Observation {

  public ApxController core = ApxController.getInstance();
  private int sampleCount = 1;
  public int undoWindow = 0;

  @Override
  public final void onMetricEvent(final long timestamp, final int type) {
    // Navigation start and the custom user id are read on the calling thread, before the check
    // moves to AsyncTask's executor. With no current navigation, the start is 0.
    final long navigationStart = core.sessionState.currentNavigation != null ?
            core.sessionState.currentNavigation.startTime : 0;

    final String activityName = core.getCustomUserId();

    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        // event type 4 within the undo window after the current navigation started
        if (type == 4 &&
                ((double) (timestamp - navigationStart)) < undoWindow) {
          verifyUndoAllowed(activityName, timestamp);
        }
      }
    });

  }

  /**
   * Builds an Incident holding the captured id as current_activity and notifies listeners
   * registered under "UndoObserver".
   */
  private void verifyUndoAllowed(String currentActivity, long surfaceChangeTime) {
    HashMap<String, Object> data = new HashMap<String, Object>();
    data.put("current_activity", currentActivity);

    Incident undoReasonObject = new Incident("UndoObserver", data, surfaceChangeTime,
        IsoDateFormatter.getInstance().format(new Date()));

    undoReasonObject.toJson().toString();
    core.notifyNamedListeners("UndoObserver", undoReasonObject);
  }

  @Override
  public final void onTick(long time) {

  }


}
