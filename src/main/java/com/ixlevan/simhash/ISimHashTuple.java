/*
 * Native-backed tuple holding a token's binary hash, weight and hash type. Tuples are created
 * through the static generate factory and passed as lists to ISimHashAlgorithm.binaryHash and
 * hashValue. The CppProxy subclass wraps the native pointer, forwards each accessor to a native
 * method, and frees the native object at most once, through destroy or finalization.
 */
package com.ixlevan.simhash;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ISimHashTuple {

    public static native ISimHashTuple generate(String token, int weight, ShHashType type);

    /**
     * The spelling bianryHash is used consistently, including in the native method name below.
     */
    public abstract String bianryHash();

    public abstract int weight();

    public abstract ShHashType type();

    public static final class CppProxy extends ISimHashTuple
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero pointer is rejected, so every proxy wraps a non-null native object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // The atomic flag lets destroy run safely more than once: only the first call frees
            // native memory.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public String bianryHash()
        {
            // This guard against use after destroy runs only when Java assertions are enabled;
            // otherwise the call proceeds unchecked.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_bianryHash(this.nativeRef);
        }
        /**
         * JNI resolves native methods by class and method name, so renaming this declaration
         * requires a matching change on the native side.
         */
        private native String native_bianryHash(long _nativeRef);
        @Override
        public int weight()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_weight(this.nativeRef);
        }
        private native int native_weight(long _nativeRef);
        @Override
        public ShHashType type()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_type(this.nativeRef);
        }
        private native ShHashType native_type(long _nativeRef);
    }
}
