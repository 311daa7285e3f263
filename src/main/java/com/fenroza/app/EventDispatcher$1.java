package com.fenroza.app;

import java.util.HashMap;

/**
 * Queued task that passes a value, an event name and params to the tracker once the dispatcher
 * drains.
 */
final class EventDispatcher$1 implements Runnable {
  
  final EventDispatcher dispatcher;
  final double value;
  final String eventName;
  final HashMap params;
  
  EventDispatcher$1(EventDispatcher dispatcher, double value, String eventName, HashMap params) {
    this.dispatcher = dispatcher;
    this.value = value;
    this.eventName = eventName;
    // Stores the caller's map itself, so later changes to it are seen when the task runs.
    this.params = params;
  }
  
  @Override
  public final void run() {
    dispatcher.tracker.trackEvent(value, eventName, params);
  }
}
