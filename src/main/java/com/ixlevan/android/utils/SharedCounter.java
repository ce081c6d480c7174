/*
 * Keeps one int value in a single lazily created instance, which getInstance builds on its first
 * call under a class lock; setCount and reset overwrite the value that getCount returns.
 */
package com.ixlevan.android.utils;

/**
 * Process-wide singleton holding a single int counter
 */
public class SharedCounter {
    private int count ;
    private static SharedCounter instance = null;

    private SharedCounter() {
        count = 0;
    }

    public static synchronized SharedCounter getInstance() {
        if (instance == null) {
            instance = new SharedCounter();
        }
        return instance;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void reset() {
        this.count = 0;
    }
}
