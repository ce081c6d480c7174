/*
 * Callback that is notified once when a task has finished.
 */
package com.ixlevan.android;

public abstract interface TaskListener
{
  public abstract void onTaskFinished();
}
