/*
 * Static entry points into a native SimHash library. A long fingerprint is built either from lists
 * of tokens, weights and hash types or from tuples, then rendered as a binary string or compared
 * with another fingerprint by Hamming distance against a threshold. The nested CppProxy only owns
 * and frees a native pointer.
 */
package com.ixlevan.simhash;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ISimHashAlgorithm {

    public static native long toHash(ArrayList<String> tokens, ArrayList<Integer> weights, ArrayList<ShHashType> types);

    public static native String version();

    public static native String binaryHash(ArrayList<ISimHashTuple> list);

    public static native long hashValue(ArrayList<ISimHashTuple> list);

    public static native long hammingDistance(long first, long second);

    /**
     * Whether a distance equal to the threshold counts as equal is decided in native code.
     */
    public static native boolean isEqual(long first, long second, int threshold);

    public static final class CppProxy extends ISimHashAlgorithm
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero pointer is rejected, so a proxy never wraps a null native object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet ensures only the first of destroy or finalize reaches nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
    }
}
