/*
 * Callback a service uses to report percent progress and completion.
 */
package com.ixlevan.android.service;

public interface ServiceListener
{
    public void onProgress(int percent);

    public void onFinished();
}
