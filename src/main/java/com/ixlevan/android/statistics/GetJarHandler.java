/*
 * Sends the GetJar OPEN event using the referrer that Utility has stored, and stops once a send
 * has been recorded as successful. The caller's thread only checks the pushed flag and the
 * referrer. The network call runs on a new thread, and the flag is set only after a 200 response,
 * so a failed send is tried again on a later call.
 */
package com.ixlevan.android.statistics;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;

import getjar.android.sdk.Utility;

public class GetJarHandler {

  public static void pushOpenEvent(final Context context) {
    if (context == null)
      return;

    try {
      if (Utility.hasOpenEventBeenPushed(context)){
        Logger3.warn("[RC] GetJarHandler", "[GETJAR] OPEN event already sent, returning");
        return;
      }

      final String referrer = Utility.getReferrer(context);
      if (referrer != null && referrer.length() > 0) {
        new Thread(new Runnable() {
          public void run() {
            try {
              // The class lock and this second check keep two threads from close calls from both
              // sending the event.
              synchronized (GetJarHandler.class) {
                if (!Utility.hasOpenEventBeenPushed(context)) {
                  int response = Utility.logEvent(context, referrer,
                          Utility.EventTypes.OPEN);
                  if (response == 200) // 200=allGood
                    Utility.setOpenEventAsPushed(context);
                }
              }
            } catch (Throwable t) {
              Logger3.error("[RC] GetJarHandler", Utility.getExceptionText(t));
            }
          }
        }, "configureGetJar").start();
      } else {
        Logger3.warn("[RC] GetJarHandler", "[GETJAR] 'referrer' value not yet persisted, returning");
      }
    } catch (Throwable t) {
      Logger3.error("[RC] GetJarHandler", Utility.getExceptionText(t));
    }
  }
}
