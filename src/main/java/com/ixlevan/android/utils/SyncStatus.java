package com.ixlevan.android.utils;

import com.ixlevan.android.faxout.FaxOutRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the outbox sends (faxes and text messages) one after the other in the background and
 * tells whether any of them is still queued or running.
 */
public class SyncStatus {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pendingFaxes = new AtomicInteger();
    private static final AtomicInteger pendingTexts = new AtomicInteger();
    private static int faxGeneration;

    public static void execute(final WorkerBase task) {
        final AtomicInteger pending = task instanceof FaxOutRunnable ? pendingFaxes : pendingTexts;
        final int generation;
        synchronized (SyncStatus.class) {
            pending.incrementAndGet();
            generation = faxGeneration;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (SyncStatus.class) {
                        if (pending != pendingFaxes || generation == faxGeneration) {
                            pending.decrementAndGet();
                        }
                    }
                }
            }
        });
    }

    public static boolean isFaxOutboxClear() {
        return pendingFaxes.get() == 0;
    }

    public static boolean isTextOutboxClear() {
        return pendingTexts.get() == 0;
    }

    /** The pending faxes were marked failed in the outbox: they no longer count. */
    public static void markOutboxCleared() {
        synchronized (SyncStatus.class) {
            faxGeneration++;
            pendingFaxes.set(0);
        }
    }
}
