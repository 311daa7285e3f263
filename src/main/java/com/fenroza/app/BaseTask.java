/*
 * Runnable whose run does nothing; the task classes override it.
 */
package com.fenroza.app;

public class BaseTask implements Runnable {
    @Override
    public void run() {
    }
}
