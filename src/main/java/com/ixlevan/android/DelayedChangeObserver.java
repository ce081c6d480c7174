package com.ixlevan.android;

import android.database.ContentObserver;
import android.os.Handler;

public class DelayedChangeObserver extends ContentObserver
{
  private Handler handler;

  public DelayedChangeObserver(Handler handler)
  {
    super(handler);
    this.handler = handler;
  }

  // Coalesces bursts of changes into one message sent after 500 ms
  @Override
  public void onChange(boolean selfChange)
  {
    // Each change restarts the 500 ms wait, so steady changes keep postponing the message.
    this.handler.removeMessages(0);
    this.handler.sendEmptyMessageDelayed(0, 500L);
    super.onChange(selfChange);
  }
}
