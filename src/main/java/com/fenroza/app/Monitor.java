/*
 * Something that reports whether it is running and can be stopped.
 */
package com.fenroza.app;

interface Monitor {

  boolean isRunning();

  void stop();
}
