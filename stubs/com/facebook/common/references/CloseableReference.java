// Stand-in for Fresco's CloseableReference: a reference to a value that is closed with it.
package com.facebook.common.references;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableReference<T extends Closeable> implements Closeable {
    private T value;

    private CloseableReference(T value) {
        this.value = value;
    }

    public static <T extends Closeable> CloseableReference<T> of(T value) {
        return value == null ? null : new CloseableReference<>(value);
    }

    public static void closeSafely(CloseableReference<?> ref) {
        if (ref != null) {
            try {
                ref.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Gives null after close here; Fresco's get throws IllegalStateException on a closed
     * reference.
     */
    public synchronized T get() {
        return value;
    }

    @Override
    public synchronized void close() throws IOException {
        if (value != null) {
            value.close();
            value = null;
        }
    }
}
