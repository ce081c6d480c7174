/*
 * Static helpers that answer device questions for the rest of the app: the phone line number and
 * whether it changed since it was last stored, screen orientation, maker and model checks read
 * from android.os.Build by reflection, API-level gates, screen and keyguard state, the global Do
 * Not Disturb mode, and whether touch exploration is on. Several helpers do not use the passed
 * context. They read settings through GeneralSettings.getInstance() or system services through
 * IxleVanApp.getAppContext(), so those must be ready before the helpers run. Reflection and
 * telephony failures are caught and become null, false or a logged result instead of a thrown
 * exception.
 */
package com.ixlevan.android.utils;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.accessibility.AccessibilityManager;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.phone.PhoneParserProvider;

import java.lang.reflect.Field;

public class DeviceUtils {

    /**
     * Tag passed to every Logger3 call in this class.
     */
    private static final String LOG_TAG = "[RC]DeviceUtils";

    /**
     * Reads the line number straight from TelephonyManager. It returns null when the phone
     * permission is missing, and otherwise whatever the platform reports, which can itself be null
     * or empty. Nothing is stored or formatted here.
     */
    public static String getPhoneNumber(Context context) {
        String rawNumber = null;
        try {
            TelephonyManager tModemgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            rawNumber = tModemgr.getLine1Number();
        } catch (SecurityException e) {
            Logger3.info(LOG_TAG, "getLine1Number() Phone Permission Not Granted");
        }
        return rawNumber;
    }

    /**
     * Compares the current line number of the SIM card against the stored one.
     * <p/>
     * 1) In airplane mode or without phone permission, returns true without checking.
     * 2) If the number is unchanged, returns true.
     * 3) Otherwise saves the current number (or "No SIM" if there is none) into General settings and returns false.
     */
    public static boolean isSimUnchanged(final Context context) {
        // Airplane mode is checked first so that the stored value is neither read nor overwritten
        // while the radio is off. The permission guard below returns early in the same way.
        if (FeatureUtils.isAirplaneModeOn(context)) {
            Logger3.info(LOG_TAG, "checkDeviceIMSI(): Air plane mode, don't check IMSI");
            return true;
        }

        // Below API 23, permissions are granted at install time, so only API 23 and up needs the
        // runtime check.
        if (DeviceUtils.isMarshmallowOrAbove() && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger3.info(LOG_TAG, "checkDeviceIMSI(): No Phone Permission, don't check IMSI");
            return true;
        }

        // The stored value lives under the device IMSI setting, but the value compared with it and
        // saved in its place comes from getLine1Number().
        final String savedIMSI = GeneralSettings.getInstance().getDeviceImsi();
        String currentIMSI = null;
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            currentIMSI = tm.getLine1Number();
        } catch (SecurityException e) {
            Logger3.info(LOG_TAG, "checkDeviceIMSI() Phone Permission Not Granted");
        }

        if (SharedState.debugEnabled) {
            Logger3.info(LOG_TAG, "checkDeviceIMSI(): Stored IMSI: " + savedIMSI + "; current IMSI: " + currentIMSI);
        }

        // A missing number is replaced by the "No SIM" marker so that it can be stored as a
        // non-empty value. After one call with no number saves "No SIM", a later call that still
        // has no number compares equal and returns true instead of saving again.
        if (TextUtils.isEmpty(currentIMSI)) {
            Logger3.warn(LOG_TAG, "checkDeviceIMSI(): No SIM card!");
            currentIMSI = "No SIM";
        }

        // Example: stored "A" and current "B" differ, so "B" is saved and false is returned. An
        // empty stored value also lands here, so the first call that gets past both guards always
        // returns false.
        if (TextUtils.isEmpty(savedIMSI) || !savedIMSI.equals(currentIMSI)) {
            Logger3.info(LOG_TAG, "checkDeviceIMSI(): First launch or SIM card changed: save new IMSI; return false");
            GeneralSettings.getInstance().setDeviceImsi(currentIMSI);
            return false;
        }

        Logger3.info(LOG_TAG, "checkDeviceIMSI(): return true");
        return true;
    }

    /**
     * Formats the given number as E.164 without extension and stores it as the device number.
     *
     * @param strNumber
     */
    public static void setDeviceNumber(final Context context, String strNumber) {
        if (SharedState.debugEnabled)
            Logger3.verbose(LOG_TAG, "setDeviceNumber(): " + (strNumber == null ? "null" : strNumber));

        // The number is normalised to E.164 without extension before storing, so getDeviceNumber()
        // returns the formatted form rather than what the caller passed.
        strNumber = PhoneParserProvider.formatE164WithoutExtended(strNumber);
        GeneralSettings.getInstance().setDeviceNumber(strNumber);
    }

    public static String getDeviceNumber(Context context) {
        return GeneralSettings.getInstance().getDeviceNumber();
    }

    /**
     * The configuration value is preferred; measuring the display is only a fallback for when the
     * configuration reports orientation as undefined.
     */
    public static int getOrientation(Context context) {
        final Configuration config = context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_UNDEFINED) {
            return getScreenOrientation(context);
        } else {
            return config.orientation;
        }
    }

    /**
     * Orientation is derived from display metrics alone. 1080 wide by 1920 high gives portrait,
     * 1920 by 1080 gives landscape, and equal sides give ORIENTATION_SQUARE.
     */
    public static int getScreenOrientation(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.heightPixels > dm.widthPixels) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            if (dm.heightPixels < dm.widthPixels) {
                return Configuration.ORIENTATION_LANDSCAPE;
            } else {
                return Configuration.ORIENTATION_SQUARE;
            }
        }
    }

    /**
     * Reads Build.MANUFACTURER through reflection, passing null to Field.get because the field is
     * static, and matches it against the literal ignoring case. A null or empty maker gives false,
     * and so does any reflection failure, which is also logged.
     */
    public static boolean isHtcDevice() {
        try {
            Class<?> buildClass = Class.forName("android.os.Build");
            if (buildClass != null) {
                String manufacturer = null;
                Field fieldManufacturer = buildClass.getField("MANUFACTURER");
                if (fieldManufacturer != null) {
                    manufacturer = (String) fieldManufacturer.get(null);
                }

                if (!TextUtils.isEmpty(manufacturer)) {
                    if (manufacturer.compareToIgnoreCase("HTC") == 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger3.error(LOG_TAG, " get deveice information error: " + e.toString());
        }
        return false;
    }

    /**
     * Builds "maker:model" from Build.MANUFACTURER and Build.MODEL. For example, maker "M" and
     * model "X1" give "M:X1". A null field appears as the text "null", and any Throwable leaves
     * the result null without logging.
     */
    public static String getDeviceModelInfo() {
        String modelString = null;
        try {
            Class<?> buildClass = Class.forName("android.os.Build");
            if (buildClass != null) {
                Field fieldManufacturer = buildClass.getField("MANUFACTURER");
                String manufacturer = fieldManufacturer != null ? (String) fieldManufacturer.get(null) : null;
                Field fieldModel = buildClass.getField("MODEL");
                String model = fieldModel != null ? (String) fieldModel.get(null) : null;

                modelString = manufacturer + ":" + model;
            }
        } catch (Throwable e) {
        }
        return modelString;
    }

    /**
     * Uses the same reflective read of the maker, but compares with equalsIgnoreCase on the
     * literal, so a null maker simply gives false. Any Throwable is swallowed.
     */
    public static boolean isSamsungDevice() {
        boolean isSamsung = false;
        try {
            Class<?> buildClass = Class.forName("android.os.Build");
            String manufacturer = null;
            if (buildClass != null) {
                Field fieldManufacturer = buildClass.getField("MANUFACTURER");
                if (fieldManufacturer != null) {
                    manufacturer = (String) fieldManufacturer.get(null);
                }
            }

            isSamsung = "SAMSUNG".equalsIgnoreCase(manufacturer);
        } catch (Throwable e) {
            //Do nothing
        }
        return isSamsung;
    }

    /**
     * Both conditions must hold. API 23 alone is not enough; the release string must also equal
     * "6.0.1" ignoring case, so a "6.0" device returns false.
     */
    public static boolean isAndroid6_0_1() {
        final boolean isPlatformCondition = android.os.Build.VERSION.SDK_INT == 23;
        final boolean isAndroidVersionCondition = "6.0.1".equalsIgnoreCase(android.os.Build.VERSION.RELEASE);
        return isPlatformCondition && isAndroidVersionCondition;
    }

    /**
     * Test if running on Android 4.4 (KitKat).
     *
     * @return bool - true if running on Android 4.4, otherwise false
     */
    public static boolean isKitKat() {
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        return (apiVersion == 19); // API value for Android 4.4
    }

    /**
     * Test if running on Android 4.4 (KitKat) or above.
     *
     * @return bool - true if running on Android 4.4 or above, otherwise false
     */
    public static boolean isLollipopOrLater() {
        return android.os.Build.VERSION.SDK_INT >= 21; // API value for Android 5.0
    }

    public static boolean isKitKatOrAbove() {
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        return apiVersion >= 19; // API value for Android 4.4
    }

    /**
     * Test if running above Android 4.4 (KitKat).
     *
     * @return bool - true if running above Android 4.4, otherwise false
     */
    public static boolean isAboveKitKat() {
        // API 19 itself is excluded here, so only 20 and up return true, whereas isKitKatOrAbove()
        // also accepts 19.
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        return apiVersion > 19; // API value for Android 4.4
    }

    public static boolean isJellyBeanMr2OrAbove() {
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        return apiVersion >= 18; // API value for Android 4.3
    }

    /**
     * The maker must match the literal ignoring case, and the model must contain one of two model
     * codes, with either case of the leading letter. A null maker or model throws inside the try
     * and ends in false.
     */
    public static boolean isSamsungSpecificModel() {
        try {
            Class<?> buildClass = Class.forName("android.os.Build");
            String manufacturer = null;
            String model = null;
            if (buildClass != null) {
                Field fieldManufacturer = buildClass.getField("MANUFACTURER");
                manufacturer = fieldManufacturer != null ? (String) fieldManufacturer.get(null) : null;

                Field fieldModel = buildClass.getField("MODEL");
                model = fieldModel != null ? (String) fieldModel.get(null) : null;
            }

            if (manufacturer.compareToIgnoreCase("SAMSUNG") == 0 && (model.contains("I527") || model.contains("i527") || model.contains("I9200") || model.contains("i9200"))) {
                return true;
            }
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * Only Build.MODEL decides the result, compared with the literal ignoring case. A null model
     * makes compareToIgnoreCase throw, which is caught and gives false.
     */
    public static boolean isNexus7() {
        try {
            Class<?> buildClass = Class.forName("android.os.Build");
            String model = null;
            if (buildClass != null) {
                Field fieldManufacturer = buildClass.getField("MANUFACTURER");
                Field fieldModel = buildClass.getField("MODEL");
                model = fieldModel != null ? (String) fieldModel.get(null) : null;
            }

            return model.compareToIgnoreCase("Nexus 7") == 0;
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * Only the listed API levels get a label. Any other level, such as 9 or 22, comes back as its
     * bare number, for example "22".
     */
    public static String getAndroidVersionName(int version) {
        switch (version) {
            case 8:
                return "Android 2.2";
            case 10:
                return "Android 2.3.3";
            case 11:
                return "Android 3.0";
            case 12:
                return "Android 3.1";
            case 13:
                return "Android 3.2";
            case 14:
                return "Android 4.0";
            case 15:
                return "Android 4.0.3";
            case 16:
                return "Android 4.1.2";
            case 17:
                return "Android 4.2";
            case 18:
                return "Android 4.3";
            case 19:
                return "Android 4.4";
            case 20:
                return "Android 4.4W";
            case 21:
                return "Android 5.0";
            default:
                return String.valueOf(version);
        }
    }

    public static boolean isNexus7Device() {
        return isNexus7();
    }

    /**
     * Test if running on Android 6.0 (Marshmallow) or above, where permissions are granted at runtime.
     *
     * @return bool - true if running Marshmallow or above, otherwise false
     */
    public static boolean isMarshmallowOrAbove() {
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        return apiVersion >= 23;
    }

    /**
     * Returns true when the default display is off or the keyguard restricts input.
     *
     * @return
     */
    public static boolean isScreenActive() {
        // Both flags start false and are set to true only by a positive finding below. The result
        // is therefore true only when the screen is found off or the keyguard is found up.
        boolean isScreenOn = false;
        boolean isInKeyGuard = false;

        // From API 20 the state comes from DisplayManager: the flag becomes true when display id
        // 0, the default display, reports STATE_OFF. Below API 20 the flag is the negation of
        // PowerManager.isScreenOn(). In both branches a true flag means the screen is off.
        if (android.os.Build.VERSION.SDK_INT >= 20) {
            DisplayManager dm = (DisplayManager) IxleVanApp.getAppContext().getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getDisplayId() == 0 && display.getState() == Display.STATE_OFF) {
                    isScreenOn = true;
                }
            }
        } else {
            isScreenOn = !((PowerManager) IxleVanApp.getAppContext().getSystemService(Context.POWER_SERVICE)).isScreenOn();
        }

        // The keyguard is queried on every call, even when the display check has already found the
        // screen off.
        isInKeyGuard = ((KeyguardManager) IxleVanApp.getAppContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

        return isScreenOn || isInKeyGuard;
    }

    /** Calling from a notification needs the default display on and the keyguard away. */
    public static boolean canCallFromNotification() {
        return !isScreenActive();
    }

    /**
     * Reads the global "zen_mode" setting. If the setting does not exist, the exception is logged
     * and 0 is returned.
     */
    public static int getDndMode(Context context) {
        int status = 0;
        try {
            status = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
        } catch (Settings.SettingNotFoundException e) {
            Logger3.error(LOG_TAG, "getDndMode():" + e.getMessage());
        }
        return status;
    }

    /**
     * Uses touch exploration, the mode a screen reader turns on, as the signal. A null
     * AccessibilityManager gives false.
     */
    public static boolean isTalkBackEnabled() {
        AccessibilityManager am = (AccessibilityManager) IxleVanApp.getAppContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (am == null) return false;

        return am.isTouchExplorationEnabled();
    }
}
