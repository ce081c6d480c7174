/*
 * Throttles message refreshes with one static timestamp shared by all callers. canRefresh grants a
 * refresh only when more than five minutes have passed since the last grant, and it records the
 * new grant time. reset zeroes the timestamp, so the next call is granted.
 */
package com.ixlevan.android.messages;

import com.lorsatec.android.logging.Logger2;

public class MessageRefreshController {

  private static long lastRefreshTime = 0;

  public static boolean canRefresh() {
    // refresh every 5 minutes
    long currentTimeInMillis = System.currentTimeMillis();
    // The comparison is strict, so a call exactly 300000 ms after the last grant is still refused
    // and logged.
    if (currentTimeInMillis > lastRefreshTime + 300 * 1000) {
      lastRefreshTime = currentTimeInMillis;
      return true;
    } else {
      Logger2.debug("[RC]MessageRefreshController", "Refresh fail : Time limit");
    }
    return false;
  }

  /** A new sign-in loads its messages at once. */
  public static void reset() {
    lastRefreshTime = 0;
  }
}
