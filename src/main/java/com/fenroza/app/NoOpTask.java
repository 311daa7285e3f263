/*
 * Runnable with an empty run, which the monitoring tasks extend and override.
 */
package com.fenroza.app;

public class NoOpTask
  implements Runnable
{
  public void run()
  {
    
  }
}
