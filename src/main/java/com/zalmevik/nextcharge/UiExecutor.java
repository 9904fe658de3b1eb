/*
 * Lets code that needs an ExecutorService run its tasks on the main thread, by posting them to a
 * Handler on the main looper. All callers share one instance, and its lifecycle methods do
 * nothing.
 */
package com.zalmevik.nextcharge;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorService that runs its tasks on the main thread. It cannot be shut down.
 */
class UiExecutor extends AbstractExecutorService {

    private static final UiExecutor INSTANCE = new UiExecutor();
    /**
     * Bound to the main looper, so tasks run there in posting order, whatever thread calls
     * execute.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    static ExecutorService get() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        // Returns at once; the command runs later and never runs inline, even when execute is
        // called from the main thread.
        handler.post(command);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public List<Runnable> shutdownNow() {
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        return false;
    }
}
