package com.fenroza.app;

import android.os.AsyncTask;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds event tasks until setEnabled(true) runs them on AsyncTask's serial executor.
 * setEnabled(false) throws away anything still queued.
 */
public final class EventDispatcher {

  private BlockingQueue<Runnable> pendingTasks;
  private static EventDispatcher instance;

  boolean enabled;
  boolean ready;

  private Date createdAt = new Date();

  ApxController tracker;

  /**
   * The flag is passed only to ApxController. The dispatcher itself always starts with enabled false and
   * ready true.
   */
  private EventDispatcher(boolean enabled) {
    tracker = ApxController.getInstanceWith(enabled);
    pendingTasks = new LinkedBlockingQueue<Runnable>();
    this.enabled = false;
    this.ready = true;
  }

  /**
   * Each call replaces the shared instance, so earlier callers keep a dispatcher that getInstance
   * no longer returns.
   */
  static EventDispatcher create(boolean enabled) {
    instance = new EventDispatcher(enabled);
    return instance;
  }

  public static EventDispatcher getInstance() {
    if (instance != null) {
      return instance;
    }
    instance = create(true);
    return instance;
  }

  /**
   * The queue is unbounded. Tasks added after enabling wait until setEnabled(true) is called
   * again.
   */
  final void enqueue(Runnable task) {
    pendingTasks.add(task);
  }

  final void setEnabled(boolean enabled) {
    this.enabled = enabled;
    this.ready = enabled;

    if (enabled) {
      for (;;) {
        Runnable queued = pendingTasks.poll();
        if (queued == null) {
          break;
        }
        AsyncTask.execute(queued);
      }
    } else {
      pendingTasks.clear();
    }
  }
}
