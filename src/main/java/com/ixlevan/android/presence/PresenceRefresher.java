package com.ixlevan.android.presence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.utils.FeatureUtils;

/**
 * Base for pollers driven by two broadcasts, a refresh alarm and network state changes. Subclasses
 * create and register the inner receivers.
 */
public abstract class PresenceRefresher {
   protected abstract void onNetworkOn();
   protected abstract void onNetworkOff();
   protected abstract void onAlarm();

   public class AlarmReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         onAlarm();
      }
   }

   public class StateChangeReceiver extends BroadcastReceiver {
      /**
       * Starts null, so the first broadcast calls onNetworkOff when there is no network but never
       * calls onNetworkOn. After that, only a switch between NONE and any other type fires a
       * callback.
       */
      FeatureUtils.NetworkType lastState;
      @Override
      public void onReceive(Context context, Intent intent) {
         FeatureUtils.NetworkType currentState = FeatureUtils.getNetworkType();
         switch (currentState) {
            case NONE:
               if (lastState != FeatureUtils.NetworkType.NONE) {
                  onNetworkOff();
               }
               break;
            default:
               if (lastState == FeatureUtils.NetworkType.NONE) {
                  onNetworkOn();
               }
               break;
         }
         lastState = currentState;
      }
   }
}
