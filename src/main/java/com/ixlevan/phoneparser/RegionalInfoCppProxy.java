/*
 * Java wrapper around a native region-info pointer that forwards both queries to native methods
 * and frees the native object at most once.
 */
package com.ixlevan.phoneparser;

import java.util.concurrent.atomic.AtomicBoolean;

public class RegionalInfoCppProxy extends RegionalInfo
{
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private RegionalInfoCppProxy(long nativeRef)
    {
        // A zero pointer is rejected at construction, so every live proxy holds a non-zero handle.
        if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
        this.nativeRef = nativeRef;
    }

    private native void nativeDestroy(long nativeRef);
    public void destroy()
    {
        // getAndSet makes destroy idempotent across threads, so an explicit call followed by
        // finalize frees the native object only once.
        boolean destroyed = this.destroyed.getAndSet(true);
        if (!destroyed) nativeDestroy(this.nativeRef);
    }
    protected void finalize() throws java.lang.Throwable
    {
        destroy();
        super.finalize();
    }

    @Override
    public String getAreaCode()
    {
        return native_getAreaCode(this.nativeRef);
    }
    private native String native_getAreaCode(long _nativeRef);

    @Override
    public boolean hasBan()
    {
        return native_hasBan(this.nativeRef);
    }
    private native boolean native_hasBan(long _nativeRef);
}
