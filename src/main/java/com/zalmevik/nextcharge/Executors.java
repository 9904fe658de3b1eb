package com.zalmevik.nextcharge;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;

/**
 * Static executors shared across the app.
 */
abstract class Executors {

    /**
     * An executor to perform long-running tasks in the background.
     */
    static final ListeningExecutorService BACKGROUND_EXECUTOR = MoreExecutors.listeningDecorator (
            java.util.concurrent.Executors.newSingleThreadExecutor (
                    new ThreadFactoryBuilder().setNameFormat ("places-%d").build ()));
    /**
     * An executor running on the UI thread.
     */
    static final ExecutorService UI_EXECUTOR = UiExecutor.get ();

    /**
     * Only holds the shared static executors and is never instantiated. The background executor
     * has a single thread, so submitted tasks run one at a time in submission order.
     */
    private Executors () {
    }
}
