// Stand-in for Fresco's PooledByteBuffer: an image's encoded bytes (on the Java heap here).
package com.facebook.common.memory;

import java.io.Closeable;

public class PooledByteBuffer implements Closeable {
    private byte[] bytes;

    public PooledByteBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public synchronized int size() {
        return bytes.length;
    }

    public synchronized byte[] bytes() {
        if (bytes == null) {
            throw new IllegalStateException("PooledByteBuffer is closed");
        }
        return bytes;
    }

    @Override
    public synchronized void close() {
        bytes = null;
    }
}
