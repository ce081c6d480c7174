/*
 * Abstract Runnable holding coordination objects for subclasses. The latch starts null and must be
 * created before use; the flag starts false, the counter starts at 0, and there is a reentrant
 * lock.
 */
package com.ixlevan.android.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public abstract class WorkerBase implements Runnable
{
    protected CountDownLatch latch = null;
    protected AtomicBoolean flag = new AtomicBoolean(false);
    protected AtomicInteger counter = new AtomicInteger(0);
    protected ReentrantLock lock = new ReentrantLock();
}
