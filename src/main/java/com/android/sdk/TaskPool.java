package com.android.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks, such as the store's downloads, on a fixed number of background threads.
 */
public class TaskPool {

    private final ExecutorService executor;

    public TaskPool(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
