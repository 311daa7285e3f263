/*
 * Queues tracking calls as Runnables and hands them to ApxController once enabled. Callers enqueue
 * TrackEventTask, AddEventTask or UpdateUserTask instances, and nothing runs until
 * setEnabled(true). That call drains the whole queue onto AsyncTask's default executor, while
 * setEnabled(false) discards whatever is waiting. The one instance is kept in a static field,
 * built lazily by getInstance or replaced on each create call.
 */
package com.fenroza.app;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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
   * Each call replaces the shared instance, so tasks queued on an earlier instance stay with that
   * earlier instance.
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

  final void enqueue(Runnable task) {
    // enqueue never runs a task itself; even while enabled, a task waits here until the next
    // setEnabled(true). The queue is unbounded, so add does not fail for capacity.
    pendingTasks.add(task);
  }

  final void setEnabled(boolean enabled) {
    this.enabled = enabled;
    this.ready = enabled;

    if (enabled) {
      // poll drains until the queue is empty, including tasks enqueued during the loop, and hands
      // each one to AsyncTask.execute.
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

  /**
   * Queued task that passes an event time, name and params to the tracker once the dispatcher
   * drains.
   */
  static final class TrackEventTask implements Runnable {

    final EventDispatcher dispatcher;
    final double time;
    final String eventName;
    final HashMap params;

    TrackEventTask(EventDispatcher dispatcher, double time, String eventName, HashMap params) {
      this.dispatcher = dispatcher;
      this.time = time;
      this.eventName = eventName;
      this.params = params;
    }

    @Override
    public final void run() {
      dispatcher.tracker.trackEvent(time, eventName, params);
    }
  }

  static final class AddEventTask implements Runnable {

    final EventDispatcher dispatcher;
    final String eventName;
    final String eventType;
    final HashMap params;

    /**
     * eventName and eventType are always null for this task, so only params carry data to
     * addEvent.
     */
    AddEventTask(EventDispatcher dispatcher, HashMap params) {
      this.dispatcher = dispatcher;
      this.eventName = null;
      this.eventType = null;
      this.params = params;
    }

    @Override
    public final void run() {
      dispatcher.tracker.addEvent(eventName, eventType, params);
    }
  }

  static final class UpdateUserTask implements Runnable {

    final EventDispatcher dispatcher;

    final HashMap params;

    UpdateUserTask(EventDispatcher dispatcher, HashMap params) {
      this.dispatcher = dispatcher;
      this.params = params;
    }

    @Override
    public final void run() {
      dispatcher.tracker.updateUser(params);
    }
  }
}
