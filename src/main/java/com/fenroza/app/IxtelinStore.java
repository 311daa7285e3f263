/*
 * Tracks the app's activities through Application lifecycle callbacks to derive foreground and
 * background transitions, record per-screen navigation timings and attach touch capture to each
 * activity window. A single instance is created by getInstance and registers itself when given an
 * Application context. A resume marks the app foregrounded at once, while a pause schedules a
 * check 200 ms later on the main thread, so moving between activities reports no background
 * transition. Navigation events start on resume and are saved on pause through endNavigation,
 * timed by the scheduler's tick count.
 */
package com.fenroza.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Window;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class IxtelinStore implements Application.ActivityLifecycleCallbacks {
  private static IxtelinStore instance;
  /** The pause runnable. */
  private Runnable pauseRunnable;
  public NavigationEvent currentNavigation = null;
  /** The sdk. */
  private ApxController sdk;
  private String screenTitleOverride = null;
  public boolean navigationEnabled = true;
  /**
   * Cleared by the first onActivityCreated, so the app-opened event is tracked once per instance.
   */
  private boolean appOpenPending = true;
  Date startTime = new Date();
  public boolean activityNotCreated = true;
  /** The in foreground. */
  public boolean inForeground = false;
  /** The paused. */
  private boolean paused;
  /** The main handler. */
  private android.os.Handler mainHandler;
  /** The listeners. */
  public List<LifecycleListener> listeners;

  private GestureDetector gestureDetector = null;

  /**
   * Instantiates a new apx lifecycle events.
   *
   * @param context the context
   */
  private IxtelinStore(Context context, final GestureTracker tracker,
      HashMap<String, JSONObject> configs) {
    sdk = ApxController.getInstance();
    paused = true;
    mainHandler = new Handler(Looper.getMainLooper());
    // A copy-on-write list lets the callbacks iterate listeners while addListener adds more.
    listeners = new CopyOnWriteArrayList<>();
    try {
      // Navigation stays enabled when the Navigation entry or its enable key is missing, since the
      // exception is ignored.
      navigationEnabled = configs.get("Navigation").getBoolean("enable");
    } catch (Exception ignored) {
    }

    try {
      // GestureDetector needs a Looper on the creating thread; on failure creation is posted to
      // the main looper, and until that runs gestureDetector stays null and wrapWindowCallback
      // skips wrapping.
      gestureDetector = new GestureDetector(ApxController.getContext(), tracker);
    } catch (Exception ignored) {
      mainHandler.post(new Runnable() {
        @Override public void run() {
          gestureDetector = new GestureDetector(ApxController.getContext(), tracker);
        }
      });
    }

    // Any context other than an Application leaves the instance with no lifecycle callbacks.
    if (context instanceof Application) {
      ((Application) context).registerActivityLifecycleCallbacks(this);
    }
  }

  /**
   * Gets the single instance of IxtelinStore.
   *
   * @param context the context
   * @param tracker the gesture listener
   * @param configs the monitoring configurations
   * @return single instance of IxtelinStore
   */
  public static synchronized IxtelinStore getInstance(Context context,
      GestureTracker tracker,
      HashMap<String, JSONObject> configs) {
    // The arguments are used only on the first call; later calls return the existing instance and
    // ignore them.
    if (instance == null) {
      instance = new IxtelinStore(context, tracker, configs);
    }

    return instance;
  }

  /** Interface LifecycleListener. */
  public interface LifecycleListener {

    /** On foreground event. */
    void onForegrounded();

    /** On background event */
    void onBackgrounded();
  }

  /**
   * Adds the listener.
   *
   * @param newListeners the new listeners
   */
  public final void addListener(LifecycleListener... newListeners) {
    Collections.addAll(listeners, newListeners);
  }

  /**
   * Records the activity's window and titles on the controller, then wraps the window callback for
   * touch capture only when Events monitoring is enabled; the instanceof check stops a window from
   * being wrapped twice, since this runs on both create and resume.
   */
  private void wrapWindowCallback(Activity activity) {
    WindowHolder wh = new WindowHolder();
    wh.window = activity.getWindow();
    wh.title = activity.getLocalClassName();
    wh.message = (activity.getTitle() != null) ? activity.getTitle().toString() : null;
    sdk.windowHolder = wh;
    Window window = wh.window;
    final Window.Callback originalCallback = window.getCallback();
    if (sdk.appSettings.isEventsEnabled()) {
      if (!(originalCallback instanceof TouchWindowCallback)) {
        if (gestureDetector != null) {
          window.setCallback(new TouchWindowCallback(originalCallback, gestureDetector));
        }
      }
    }
  }

  /**
   * On activity resumed.
   *
   * @param activity the activity
   */
  @Override public final void onActivityResumed(Activity activity) {
    logLifecycleEvent("resumed", activity);
    wrapWindowCallback(activity);

    if (navigationEnabled) {
      String activityName = activity.getClass().getName();
      String title = activity.getTitle() != null ? activity.getTitle().toString() : null;
      Long startTime = sdk.tickScheduler.getTickCount();

      if (navigationEnabled) {
        currentNavigation = new NavigationEvent(activityName, startTime);
        currentNavigation.startTime = sdk.tickScheduler.getTickCount();
        // A title set in screenTitleOverride wins over the activity title; endNavigation clears it
        // after saving.
        String title1 = screenTitleOverride != null ? screenTitleOverride : title;
        currentNavigation.name = title1;
      }
    }

    paused = false;
    // True on the first resume and after a background transition, so listeners hear onForegrounded
    // once per return rather than on every activity switch.
    boolean wasBackground = !inForeground;
    inForeground = true;

    // Cancelling the pending pause check is what keeps an activity switch from firing
    // onBackgrounded.
    if (pauseRunnable != null) {
      mainHandler.removeCallbacks(pauseRunnable);
    }

    if (wasBackground) {
      for (LifecycleListener l : listeners) {
        try {
          l.onForegrounded();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * On activity paused.
   *
   * @param activity the activity
   */
  @Override public final void onActivityPaused(Activity activity) {
    logLifecycleEvent("paused", activity);
    // Saved before paused is set, so each screen's duration ends at its own pause, not at the
    // delayed background check.
    endNavigation();
    paused = true;

    if (pauseRunnable != null) {
      mainHandler.removeCallbacks(pauseRunnable);
    }

    // Example: activity A pauses at t, activity B resumes at t+50 ms and cancels this runnable; if
    // nothing resumes by t+200 ms, inForeground becomes false and every listener gets
    // onBackgrounded.
    mainHandler.postDelayed(pauseRunnable = new Runnable() {
      @Override public void run() {
        if (inForeground && paused) {
          inForeground = false;
          for (LifecycleListener l : listeners) {
            try {
              l.onBackgrounded();
            } catch (Exception e) {
            }
          }
        }
      }
    }, 200);
  }

  /**
   * On activity created.
   *
   * @param activity the activity
   * @param savedInstanceState the saved instance state
   */
  @Override public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    logLifecycleEvent("created", activity);
    activityNotCreated = false;
    if (appOpenPending) {
      appOpenPending = false;
      startTime = new Date();
      ApxController controller = ApxController.getInstance();
      long tickCount = controller.tickScheduler.getTickCount();
      // The timestamp is tick count times timeMultiplier, the same product logLifecycleEvent
      // labels as seconds.
      ApxController.getInstance().trackEvent(tickCount * controller.timeMultiplier, "apx_app_opened", null);
    }
    // Wrapped here as well as on resume so touches are captured from creation; the instanceof
    // check prevents double wrapping.
    wrapWindowCallback(activity);
  }

  /**
   * On activity started.
   *
   * @param activity the activity
   */
  @Override public final void onActivityStarted(Activity activity) {
    logLifecycleEvent("started", activity);
  }

  /**
   * On activity stopped.
   *
   * @param activity the activity
   */
  @Override public final void onActivityStopped(Activity activity) {
    logLifecycleEvent("stopped", activity);
  }

  /**
   * On activity save instance state.
   *
   * @param activity the activity
   * @param outState the out state
   */
  @Override public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    logLifecycleEvent("saveInstanceState", activity);
  }

  /**
   * On activity destroyed.
   *
   * @param activity the activity
   */
  @Override public final void onActivityDestroyed(Activity activity) {
    logLifecycleEvent("destroyed", activity);
  }

  /**
   * Log lifecycle event.
   *
   * @param event the event
   * @param activity the activity
   */
  private void logLifecycleEvent(String event, Activity activity) {
    String text = String.format("%s : %s at time: %.2f sec", event, activity.getLocalClassName(),
        Double.valueOf(sdk.tickScheduler.getTickCount() * sdk.timeMultiplier));
  }

  public final void endNavigation() {
    if (navigationEnabled && currentNavigation != null) {
      // Duration is in ticks: a screen started at tick 120 and paused at tick 150 records 30.
      // currentNavigation stays set after saving until the next resume replaces it.
      long duration = sdk.tickScheduler.getTickCount() - currentNavigation.startTime;
      currentNavigation.duration = duration;
      MetricSample navigationEvent = new MetricSample(Feature.Metric.NAVIGATION,
          currentNavigation.toJson(), currentNavigation.startTime);
      sdk.saveEvent(Long.valueOf(currentNavigation.startTime), navigationEvent);
      screenTitleOverride = null;
    }
  }
}
