// Stand-in for Fresco's PooledByteBufferInputStream: reads a PooledByteBuffer's bytes.
package com.facebook.common.memory;

import java.io.ByteArrayInputStream;

public class PooledByteBufferInputStream extends ByteArrayInputStream {
    public PooledByteBufferInputStream(PooledByteBuffer buffer) {
        super(buffer.bytes());
    }
}
