// Stand-in for Fresco's Closeables helper.
package com.facebook.common.internal;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are dropped silently here, while Fresco's helper logs them as
                // warnings.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
