/*
 * Sends analytics events to Flurry, mostly as fixed event names with string property maps. Public
 * log methods build a map on the caller's thread and pass it to a few dispatchers. Those
 * dispatchers queue the FlurryAgent call on one shared background thread, so events reach Flurry
 * in submission order and any Throwable there is swallowed. Several dispatchers first add mailbox,
 * brand and tier defaults through addDefaultParams. Rotation tracking pairs a plain rotate event
 * with a timed duration event. A flag read and set through RCBehaviorHelper keeps at most one
 * duration event open, and trackRotation, logOrientation and updateUserId drive it.
 */
package com.ixlevan.android.statistics;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;

import com.flurry.android.FlurryAgent;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.RCBehaviorHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.tier.TierData;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlurryEvents {
  /**
   * One worker thread runs every queued Flurry call, so calls run one at a time, in the order
   * submitted and off the caller's thread. A map handed to a dispatcher is read and extended later
   * on this thread, so callers should not change it after the call.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Any worker task that takes at least this many milliseconds is logged as a warning by
   * warnIfSlow. The field is not final, so code in the package can change the threshold.
   */
  static long slowThresholdMs = 500L;

  public static void logPagingCall(String entries) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Entries", entries);
    logEventWithProperties("Paging Call", properties);
  }

  public static void logStatusMessageModify(String status_message, boolean save) {
    Map<String, String> properties = new HashMap<String, String>();
    // A null status_message throws here on the caller's thread before anything is queued, and only
    // the length is sent, not the text.
    properties.put("Length", String.valueOf(status_message.length()));
    properties.put("Action", save ? "Save" : "Cancel");
    logEventWithProperties("Modify Status Message", properties);
  }

  public static void logBluetoothDevices(String screen) {
    // getDefaultAdapter returns null on devices without Bluetooth, and that case falls to the
    // verbose log below along with a disabled adapter.
    BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
      if (pairedDevices.size() > 0) {
        // Each bonded device becomes its own event, so three paired devices queue three events
        // with the same Screen value.
        for (BluetoothDevice device : pairedDevices) {
          Map<String, String> properties = new HashMap<String, String>();
          properties.put("Screen", screen);
          properties.put("Model", device.getName());
          properties.put("BT Type", bluetoothTypeName(device.getType()));
          logEventWithProperties("Bluetooth Device Info", properties);
        }
      }
    } else {
      Logger3.verbose("[RC]FlurryTypes",
              "Try to record bluetooth event, but the device doesn't " +
                      "support bluetooth or the App doesn't have bluetooth permission.");
    }
  }

  /**
   * Maps a BluetoothDevice type constant to a label, and the result is never null. Any value
   * outside the three known types, including DEVICE_TYPE_UNKNOWN, yields "Unknown".
   */
  private static String bluetoothTypeName(int deviceType) {
    String name = null;
    switch (deviceType) {
      case BluetoothDevice.DEVICE_TYPE_CLASSIC:
        name = "Classic - BR/EDR devices";
        break;
      case BluetoothDevice.DEVICE_TYPE_LE:
        name = "Low Energy - LE-only";
        break;
      case BluetoothDevice.DEVICE_TYPE_DUAL:
        name = "Dual Mode - BR/EDR/LE";
        break;
      case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
      default:
        name = "Unknown";
        break;
    }
    return name;
  }

  public static void logForceUpgrade(String action) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Action", action);
    logEventWithProperties("Force Upgrade to RC App", properties);
  }

  public enum PermissionChoice {
    ALLOW, DENY, NEVER_ASK_AGAIN
  }

  public static void logNumberSymbols(String number) {
    // Null or empty numbers log nothing.
    if (TextUtils.isEmpty(number)) return;
    for (int i = 0; i < number.length(); i++) {
      char ch = number.charAt(i);
      // One event is queued per symbol occurrence, in string order, and other characters are
      // ignored. For example, "*67#" queues an Asterisk event and then a Pound event.
      switch (ch) {
        case '*':
          logEventWithNamedParam("Number Symbol", "Type", "Asterisk");
          break;
        case '#':
          logEventWithNamedParam("Number Symbol", "Type", "Pound");
          break;
        case ',':
          logEventWithNamedParam("Number Symbol", "Type", "Comma");
          break;
        case ';':
          logEventWithNamedParam("Number Symbol", "Type", "Semicolon");
          break;
      }
    }
  }

  public static void logCalendarPermission(PermissionChoice choice) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Entries", "Get Started");
    String permission;
    if (choice == PermissionChoice.ALLOW) {
      permission = "Allow";
    } else if (choice == PermissionChoice.DENY) {
      permission = "Don't Allow";
    } else {
      // Anything other than ALLOW or DENY, including NEVER_ASK_AGAIN and a null choice, is
      // reported as "Don't show again".
      permission = "Don't show again";
    }
    properties.put("Permission", permission);
    logEventWithProperties("Calendar Integration - Request Permission", properties);
  }

  public static void logOrientation(Activity activity) {
    try {
      // Any Throwable from starting the duration event is dropped, so orientation tracking cannot
      // crash the calling activity.
      logOrientationDuration(activity);
    } catch (Throwable t) {
    }
  }

  public static void updateUserId(final Activity activity, final boolean endDuration) {
    try {
      if (endDuration) {
        // When endDuration is true, the duration flag is cleared and the end of the timed event is
        // queued before the user id is set.
        endRotateDuration();
      }
      // Mailbox ids of zero or below are sent as "0", matching hasUserId's rule that only ids
      // above zero count.
      long currentMailboxId = UserSettings.getInstance().getCurrentMailboxId();
      if (currentMailboxId > 0)
        FlurryAgent.setUserId(String.valueOf(currentMailboxId));
      else
        FlurryAgent.setUserId(String.valueOf(0));
    } catch (Throwable t) {
    }
  }

  public static void syncUserId() {
    // Unlike updateUserId, this passes the raw mailbox id, negative values included, and lets
    // exceptions reach the caller.
    FlurryAgent.setUserId(String.valueOf(UserSettings.getInstance().getCurrentMailboxId()));
  }

  public static void logEvent(final String eventName) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Timing starts when the worker picks the task up, so time spent waiting in the queue does
        // not count toward the slow warning.
        long start = SystemClock.elapsedRealtime();
        try {

          // No default parameters are added for this plain event.
          FlurryAgent.logEvent(eventName);
        } catch (Throwable t) {
        }
        warnIfSlow(start);
      }
    });
  }

  public static void logEventWithDefaults(final String eventName) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        long start = SystemClock.elapsedRealtime();
        try {
          // A fresh map that holds only the default parameters.
          Map<String, String> params = new HashMap<String, String>();
          addDefaultParams(params);
          FlurryAgent.logEvent(eventName, params);
        } catch (Throwable t) {
        }
        warnIfSlow(start);
      }
    });
  }

  /**
   * Returns the Configuration orientation constant. If the configuration is null, or it is
   * undefined and the display is null, the result is 0 (ORIENTATION_UNDEFINED). For example, an
   * undefined configuration with a 1080x1920 display yields ORIENTATION_PORTRAIT.
   */
  public static int getOrientation(Activity activity) {
    int orientation = 0;
    Configuration configuration = activity.getResources().getConfiguration();
    if (configuration != null) {
      orientation = configuration.orientation;
      if (orientation == Configuration.ORIENTATION_UNDEFINED) { // derive it from the display size
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display != null) {
          // The literal 3 is the value of Configuration.ORIENTATION_SQUARE, which orientationName
          // maps to "Square".
          if (display.getWidth() == display.getHeight()) //Square
            orientation = 3;
          else if (display.getWidth() < display.getHeight()) //Portrait
            orientation = Configuration.ORIENTATION_PORTRAIT;
          else
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
      }
    }
    return orientation;
  }

  /**
   * Turns an orientation constant into the label sent to Flurry. For UNDEFINED it derives the
   * orientation from the activity and recurses once. Unknown values, and a derivation that still
   * gives UNDEFINED, stay "undefined".
   */
  private static String orientationName(Activity activity, int orientation) {
    String name = "undefined";
    switch (orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        name = "Portrait";
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        name = "Landscape";
        break;
      case Configuration.ORIENTATION_SQUARE:
        name = "Square";
        break;
      case Configuration.ORIENTATION_UNDEFINED:
        int derivedOrientation = getOrientation(activity);
        // This check keeps the recursion from looping on UNDEFINED.
        if (derivedOrientation != Configuration.ORIENTATION_UNDEFINED)
          name = orientationName(activity, derivedOrientation);
        break;
    }
    return name;
  }

  /**
   * The duration event starts and ends under this name, so it ends under the name it started with
   * only if isTablet gives the same answer both times.
   */
  private static String rotateDurationEventName() {
    return ActivityUtils.isTablet() ? "Tablet Rotate Screen Duration" : "Smartphone Rotate Screen Duration";
  }

  private static void logOrientationDuration(Activity activity) {
    // Starts a duration event only for a mailbox id above zero, and only when the flag shows none
    // is open. Setting the flag before queueing keeps a second call from opening another.
    if (hasUserId() && !RCBehaviorHelper.isBehaviorSent()){
      RCBehaviorHelper.setBehaviorSent(true);
      String eventName = rotateDurationEventName();
      String orientation = orientationName(activity, getOrientation(activity));
      Map<String, String> properties = new HashMap<String, String>();
      properties.put("Orientation", orientation);
      startTimedEvent(eventName, properties);
    }
  }

  private static void endRotateDuration() {
    // Does nothing unless the flag shows a duration event is open. Clearing the flag lets the next
    // logOrientationDuration start a new one.
    if (RCBehaviorHelper.isBehaviorSent()){
      RCBehaviorHelper.setBehaviorSent(false);
      endTimedEvent(rotateDurationEventName());
    }
  }

  private static boolean hasUserId() {
    return UserSettings.getInstance().getCurrentMailboxId() > 0;
  }

  /**
   * record the rotation events.
   * @param activity
   * @param newOrientation set to 0, try to figure out current orientation from activity.
   * @param lastOrientation
   * @return current orientation
   */
  public static int trackRotation(Activity activity, int newOrientation, final int lastOrientation) {
    // A zero new orientation means the caller did not know it, so it is read from the activity.
    if (newOrientation == Configuration.ORIENTATION_UNDEFINED) {
      newOrientation = getOrientation(activity);
    }
    // Example: a lastOrientation of PORTRAIT and a derived LANDSCAPE queue the Smartphone or
    // Tablet rotate event with Orientation "Landscape" and the activity's simple class name, then
    // restart the duration event. Equal values, or no mailbox id, log nothing.
    if (newOrientation != lastOrientation && hasUserId()) {
      try {
        final Map<String, String> params = new HashMap<String, String>();
        final String name = ActivityUtils.isTablet() ? "Tablet Rotate Screen" : "Smartphone Rotate Screen";
        final String orientationName = orientationName(activity, newOrientation);
        params.put("Orientation", orientationName);
        params.put("Screen", activity.getClass().getSimpleName());
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              // Defaults are added on the worker thread, so they reflect the settings at send
              // time. This task does not call warnIfSlow.
              addDefaultParams(params);
              FlurryAgent.logEvent(name, params);
            } catch (Throwable t) {
            }
          }
        });
        // The old duration event is ended before a new one starts. Both go through the same
        // single-thread queue, so Flurry receives the end first.
        endRotateDuration(); // let's make sure we drop existing timed event.
        logOrientationDuration(activity);
      } catch (Throwable t) {
      }
    }
    // The orientation is returned whether or not anything was logged, so callers can keep it as
    // the next lastOrientation.
    return newOrientation;
  }

  /**
   * Adds defaults into the caller's own map on the worker thread, so the map changes after this
   * method returns. Keys already present, such as MailboxID, Brand or Tier, are overwritten.
   */
  public static void logEventWithProperties(final String eventName,
                                            final Map<String, String> params) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        long start = SystemClock.elapsedRealtime();
        try {
          addDefaultParams(params);
          FlurryAgent.logEvent(eventName, params);
        } catch (Throwable t) {
        }
        warnIfSlow(start);
      }
    });
  }

  /**
   * Sends the map as given, with no default parameters.
   */
  public static void logEventRaw(final String eventName,
                                            final Map<String, String> params) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        long start = SystemClock.elapsedRealtime();
        try {
          FlurryAgent.logEvent(eventName, params);
        } catch (Throwable t) {
        }
        warnIfSlow(start);
      }
    });
  }

  /**
   * Starts a Flurry timed event (the third argument is true), which stays open until endTimedEvent
   * is called with the same name.
   */
  public static void startTimedEvent(final String eventName, final Map<String, String> params) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        long start = SystemClock.elapsedRealtime();
        try {
          addDefaultParams(params);
          FlurryAgent.logEvent(eventName, params, true);
        } catch (Throwable t) {
        }
        warnIfSlow(start);
      }
    });
  }

  public static void endTimedEvent(final String eventName) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        long start = SystemClock.elapsedRealtime();
        try {
          // Because it runs on the same queue, this end always follows any pending start for the
          // same name.
          FlurryAgent.endTimedEvent(eventName);
        } catch (Throwable t) {
        }
        warnIfSlow(start);
      }
    });
  }

  public static void logEventWithParam(final String eventName, final String paramName) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        long start = SystemClock.elapsedRealtime();
        try {
          Map<String, String> params = new HashMap<String, String>();
          // The single entry is keyed by the event name itself, with paramName as its value.
          params.put(eventName, paramName);
          addDefaultParams(params);
          FlurryAgent.logEvent(eventName, params);
        } catch (Throwable t) {
        }
        warnIfSlow(start);
      }
    });
  }

  public static void logEventWithNamedParam(final String eventName, final String paramName,
                                            final String paramValue) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        long start = SystemClock.elapsedRealtime();
        try {
          Map<String, String> params = new HashMap<String, String>();
          params.put(paramName, paramValue);
          addDefaultParams(params);
          FlurryAgent.logEvent(eventName, params);
        } catch (Throwable t) {
        }
        warnIfSlow(start);
      }
    });
  }

  /**
   * Example: a task that began at elapsed 1000 ms and finishes at 1600 ms took 600 ms. That is at
   * least the 500 ms threshold, so a warning is logged.
   */
  private static void warnIfSlow(long start) {
    long duration = SystemClock.elapsedRealtime() - start;
    if (duration >= slowThresholdMs) {
      Logger3.warn("[RC]FlurryTypes",
          "Log Flurry event take too long" + duration + "ms");
    }
  }

  /**
   * Adds MailboxID, Brand and Tier to the map. Brand and Tier each join an id and a name with an
   * underscore; brand id 42 with tier name Office gives "42_Office". A missing name falls back to
   * the unknown_tier_name string.
   */
  public static void addDefaultParams(Map<String, String> params) {
    params.put("MailboxID", String.valueOf(UserSettings.getInstance().getCurrentMailboxId()));
    String brandId = UserInfoUtils.getBrandId2(IxleVanApp.getAppContext());
    String tierName;
    // With no default tier map, the user's display name is used as the tier name. Otherwise the
    // brand id is looked up, and an absent key gives null, which the empty check below replaces.
    if ((TierData.getDefaultTiers() == null) || (TierData.getDefaultTiers().isEmpty()))
      tierName = UserInfoUtils.getDisplayName(IxleVanApp.getAppContext());
    else {
      tierName = TierData.getDefaultTiers().get(brandId);
    }
    if (TextUtils.isEmpty(tierName)) {
      tierName = IxleVanApp.getAppContext().getResources().getString(R.string.unknown_tier_name);
    }
    params.put("Brand", brandId + "_" + tierName);
    String regionId = UserInfoUtils.getRegion(IxleVanApp.getAppContext());
    String regionName;
    // A null tier map is logged as an error and gets the unknown name. A present map without the
    // region id also gets the unknown name.
    if (TierData.getTierMap() == null) {
      regionName = IxleVanApp.getAppContext().getResources().getString(R.string.unknown_tier_name);
      Logger3.error("[RC]FlurryTypes", "LoadTierData.getData() == null");
    } else {

      regionName = TierData.getTierMap().get(regionId);
      if (TextUtils.isEmpty(regionName)) {
        regionName = IxleVanApp.getAppContext().getResources().getString(R.string.unknown_tier_name);
      }
    }
    params.put("Tier", regionId + "_" + regionName);
  }

  public static void logWhatsNewVisit(String pageID) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Page ID", pageID);
    logEventWithProperties("Visit What's New", properties);
  }

  public static void logProductTourVisit(String pageID) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Page ID", pageID);
    logEventWithProperties("Visit Product Tour", properties);
  }

  public static void logWhatsNewClose(String action, int screenCount) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Action", action);
    properties.put("Screen Count", String.valueOf(screenCount));
    logEventWithProperties("Close What's New", properties);
  }

  public static void logProductTourClose(String action, int screenCount) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Action", action);
    properties.put("Screen Count", String.valueOf(screenCount));
    logEventWithProperties("Close Product Tour", properties);
  }

  public static void logFirstLevelFaxClose(String action, String menuName) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Action", action);
    properties.put("Menu", menuName);
    logEventWithProperties("Close First Level Fax Screen", properties);
  }

  public static void logSecondLevelFaxClose(String action) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Action", action);
    logEventWithProperties("Close Second Level Fax Screen", properties);
  }

  public static void logSystemPermissionDialog(String permission, String entry, String action) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Permission", permission);
    properties.put("Entry", entry);
    properties.put("Action", action);
    logEventWithProperties("Request System Permission Dialog", properties);
  }

  public static void logCustomPermissionDialog(String permission, String entry, String action) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Permission", permission);
    properties.put("Entry", entry);
    properties.put("Action", action);
    logEventWithProperties("Customized Permission Dialog", properties);
  }
  
  // -----------------------------------------------------------------------------------------------
  // Legal Docs Flurry Events
  // -----------------------------------------------------------------------------------------------

  public static void logLegalDocLoginUrlFailure() {
    // Several legal-doc outcomes share this event name and differ only in the Status value.
    logEventWithNamedParam("Dynamic Legal Docs - Login Status", "Status", "Unable to get doc URL");
  }

  public static void logEmergencyDisclaimerAccept() {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Option", "Accept");
    properties.put("Status", "Successful");
    logEventWithProperties("Dynamic Legal Docs - Emergency Calling Disclaimer", properties);
  }

  public static void logEmergencyDisclaimerDecline() {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Option", "Decline");
    properties.put("Status", "Successful");
    logEventWithProperties("Dynamic Legal Docs - Emergency Calling Disclaimer", properties);
  }

  public static void logEulaAccept() {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Option", "Accept");
    properties.put("Status", "Successful");
    logEventWithProperties("Dynamic Legal Docs - EULA Button", properties);
  }

  public static void logEulaDecline() {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Option", "Decline");
    properties.put("Status", "Successful");
    logEventWithProperties("Dynamic Legal Docs - EULA Button", properties);
  }

  public static void logLoginDocRenderFailure() {
    logEventWithNamedParam("Dynamic Legal Docs - Login Status", "Status", "Unable to render doc page");
  }

  public static void logEmergencyDocRenderFailure() {
    logEventWithNamedParam("Dynamic Legal Docs - Emergency Calling Disclaimer", "Status", "Unable to render doc page");
  }

  public static void logLoginDocSuccess() {
    logEventWithNamedParam("Dynamic Legal Docs - Login Status", "Status", "Successful");
  }

  // -----------------------------------------------------------------------------------------------
  // The same events under the argument lists callers use
  // -----------------------------------------------------------------------------------------------

  public static void logEvent(String eventName, String paramName, String paramValue) {
    // These overloads only forward to the dispatchers above under other argument lists.
    logEventWithNamedParam(eventName, paramName, paramValue);
  }

  public static void logEvent(String eventName, Map<String, String> params) {
    logEventWithProperties(eventName, params);
  }

  public static void logEventWithParam(String eventName) {
    // Forwards to the plain logEvent, so no default parameters are added.
    logEvent(eventName);
  }

  public static void logEventWithParam(String eventName, String paramName, String paramValue) {
    logEventWithNamedParam(eventName, paramName, paramValue);
  }

  public static void logEventWithNamedParam(String eventName, String paramName) {
    // Forwards to the two-argument logEventWithParam, so the event name becomes the map key and
    // paramName becomes its value.
    logEventWithParam(eventName, paramName);
  }

  public static void logEventWithParams(String eventName, Map<String, String> params) {
    logEventWithProperties(eventName, params);
  }

  public static void logTimedEvent(String eventName) {
    // A fresh empty map, so the timed event carries only the default parameters.
    startTimedEvent(eventName, new HashMap<String, String>());
  }

  public static void logPermissionEvent(String permission, String entry, String action) {
    logSystemPermissionDialog(permission, entry, action);
  }

  public static void logPermissionDialogEvent(String permission, String entry, String action) {
    logCustomPermissionDialog(permission, entry, action);
  }

  public static void logStaticPageLoaded() {
    logEventWithNamedParam("Dynamic Legal Docs - Login Status", "Status", "Static page loaded");
  }

  public static void logStaticPageLocalFallback() {
    logEventWithNamedParam("Dynamic Legal Docs - Login Status", "Status", "Local page fallback");
  }
}
