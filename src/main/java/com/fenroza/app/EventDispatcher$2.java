package com.fenroza.app;

import java.util.HashMap;

/**
 * Queued task for addEvent. The name and type are always null here, so only params reach the
 * tracker.
 */
final class EventDispatcher$2 implements Runnable {
  
  final EventDispatcher dispatcher;
  final String eventName;
  final String eventType;
  final HashMap params;
  
  EventDispatcher$2(EventDispatcher dispatcher, HashMap params) {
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
