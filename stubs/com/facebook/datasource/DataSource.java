// Stand-in for Fresco's DataSource: one result (or failure) produced later; subscribers are told
// on their executor, at once if it is already there.
package com.facebook.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class DataSource<T> {
    private final List<Object[]> subscribers = new ArrayList<>();
    private boolean finished;
    private boolean closed;
    private T result;
    private Throwable failure;

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Throwable getFailureCause() {
        return failure;
    }

    /**
     * Tells no waiting subscriber here; Fresco's AbstractDataSource calls their onCancellation
     * when an unfinished source is closed.
     */
    public synchronized boolean close() {
        if (closed) {
            return false;
        }
        closed = true;
        if (result instanceof java.io.Closeable) {
            try {
                ((java.io.Closeable) result).close();
            } catch (java.io.IOException ignored) {
            }
        }
        result = null;
        return true;
    }

    public void subscribe(DataSubscriber<T> subscriber, Executor executor) {
        synchronized (this) {
            if (!finished) {
                subscribers.add(new Object[] {subscriber, executor});
                return;
            }
        }
        notify(subscriber, executor);
    }

    /**
     * Accepts a value even after close or an earlier result; Fresco's AbstractDataSource ignores
     * it then.
     */
    public void setResult(T value) {
        synchronized (this) {
            result = value;
            finished = true;
        }
        notifyAll(subscribers);
    }

    public void setFailure(Throwable cause) {
        synchronized (this) {
            failure = cause;
            finished = true;
        }
        notifyAll(subscribers);
    }

    @SuppressWarnings("unchecked")
    private void notifyAll(List<Object[]> list) {
        List<Object[]> copy;
        synchronized (this) {
            copy = new ArrayList<>(list);
            list.clear();
        }
        for (Object[] entry : copy) {
            notify((DataSubscriber<T>) entry[0], (Executor) entry[1]);
        }
    }

    private void notify(final DataSubscriber<T> subscriber, Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (getFailureCause() != null) {
                    subscriber.onFailure(DataSource.this);
                } else {
                    subscriber.onNewResult(DataSource.this);
                }
            }
        });
    }
}
