/*
 * Thread pool whose workers can be held back before each task. pause sets a flag under a lock;
 * beforeExecute makes a worker that is about to run a task wait on a condition while the flag is
 * set; resume clears the flag and wakes every waiting worker. Tasks already running are not
 * interrupted.
 */
package com.fenroza.app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class PausableExecutor extends ThreadPoolExecutor {
    boolean paused;
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition resumeCondition = this.pauseLock.newCondition();

    public PausableExecutor(int maxThreads, TimeUnit timeUnit, final BlockingQueue<Runnable> blockingQueue) {
        // Core of one thread, up to maxThreads threads, one-unit keep-alive. With an unbounded queue, as
        // TaskManager passes, extra threads are only added when offering to the queue fails.
        super(1, maxThreads, 1, timeUnit, blockingQueue);
        // A rejected task is dropped, and every task still waiting in the queue is cleared with
        // it.
        setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
                new StringBuilder("rejectedExecution() called with: r = [").append(runnable).append("], executor = [")
                        .append(threadPoolExecutor).append("]");
                blockingQueue.clear();
            }
        });
    }

    @Override
    protected final void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        this.pauseLock.lock();
        try {
            // The loop rechecks the flag after each wake, so a spurious wakeup does not let a
            // worker through while paused.
            while (this.paused) {
                this.resumeCondition.await();
            }
        } catch (InterruptedException e) {
            thread.interrupt();
        } finally {
            this.pauseLock.unlock();
        }
    }

    public final void pause() {
        this.pauseLock.lock();
        try {
            this.paused = true;
        } finally {
            this.pauseLock.unlock();
        }
    }

    public final void resume() {
        this.pauseLock.lock();
        try {
            this.paused = false;
            this.resumeCondition.signalAll();
        } finally {
            this.pauseLock.unlock();
        }
    }
}
