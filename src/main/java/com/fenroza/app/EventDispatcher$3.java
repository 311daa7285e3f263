package com.fenroza.app;

import java.util.HashMap;

/**
 * Queued task that hands the params map to updateUser when the dispatcher drains.
 */
final class EventDispatcher$3 implements Runnable {
  
  final EventDispatcher dispatcher;
  
  final HashMap params;
  
  EventDispatcher$3(EventDispatcher dispatcher, HashMap params) {
    this.dispatcher = dispatcher;
    this.params = params;
  }
  
  @Override
  public final void run() {
    dispatcher.tracker.updateUser(params);
  }
}
