/*
 * Gathers app and device properties one key at a time through readInfoValue and stores each
 * non-null value in a ClientInfoData. That object is then serialized to JSON and passed to
 * PayloadEncoder. getClientInfo is the only public entry point, and readInfoValue is stateless.
 * Failures are contained at each level: readInfoValue swallows its own exceptions and returns
 * null, and getClientInfo logs and carries on. As a result, a partial set of fields is still
 * encoded. The result is null only when the serialize-and-encode step throws.
 */
package com.lorsatec.android.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixlevan.android.R;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.diagnostics.AppInfoReport;
import com.lorsatec.android.logging.diagnostics.SystemInfoCollector;

import java.util.Locale;

public class ClientInfoCollector {
    /**
     * Holds one constant per property that readInfoValue can read. The order of the constants has
     * no effect on the output; the JSON field order is fixed in ClientInfoData.toJson.
     */
    enum ClientInfoKey {APPLICATION_VERSION, DEVICE_INFO_OS, DEVICE_INFO_MODEL,
        OS_VERSION, PROGRAM_BUILD, LOCALE, MANUFACTURE,
        MANUFACTURE_BRAND, UNIQUE_ID, CARRIER, APPLICATION_ID}

    /**
     * Collects application and device information and returns it in encoded form.
     *
     * @return the encoded client info, or null if encoding failed
     */
    public static String getClientInfo(Context context) {
        // Fields left unset stay null and toJson skips them, so a missing value shortens the
        // output instead of failing it.
        ClientInfoData data = new ClientInfoData();

        // The whole read sequence shares one try block. readInfoValue already catches its own
        // exceptions, so this catch only covers failures outside that method.
        try {
            String value = null;

            value = readInfoValue(ClientInfoKey.APPLICATION_VERSION, context);
            if (value != null) {
                data.setAppVersion(value);
            }

            value = readInfoValue(ClientInfoKey.DEVICE_INFO_OS, context);
            if (value != null) {
                data.setOs(value);
            }

            value = readInfoValue(ClientInfoKey.OS_VERSION, context);
            if (value != null) {
                data.setOsVersion(value);
            }

            value = readInfoValue(ClientInfoKey.DEVICE_INFO_MODEL, context);
            if (value != null) {
                data.setModel(value);
            }

            value = readInfoValue(ClientInfoKey.LOCALE, context);
            if (value != null) {
                data.setLocale(value);
            }

            value = readInfoValue(ClientInfoKey.MANUFACTURE, context);
            if (value != null) {
                data.setManufacturer(value);
            }

            value = readInfoValue(ClientInfoKey.MANUFACTURE_BRAND, context);
            if (value != null) {
                data.setBrand(value);
            }

            value = readInfoValue(ClientInfoKey.UNIQUE_ID, context);
            if (value != null) {
                data.setUniqueId(value);
            }

            value = readInfoValue(ClientInfoKey.CARRIER, context);
            if (value != null) {
                data.setCarrier(value);
            }

            value = readInfoValue(ClientInfoKey.APPLICATION_ID, context);
            if (value != null) {
                data.setAppId(value);
            }

            value = readInfoValue(ClientInfoKey.APPLICATION_VERSION, context);
            if (value != null) {
                data.setAppVersion(value);
            }

            value = readInfoValue(ClientInfoKey.PROGRAM_BUILD, context);
            if (value != null) {
                data.setBuildNumber(value);
            }
        } catch (Throwable e) {
            Logger3.debugWithException("[RC] RCClientInfoCollector", " ", e);
        }

        String result = null;

        try {
            String json = data.toJson();
            // The three integers are the key triple that PayloadEncoder uses to scramble the
            // random padding header, not the JSON body itself.
            result = PayloadEncoder.encodePayload(json, 234, 34, 902);
        } catch (Throwable e) {
            Logger3.debugWithException("[RC] RCClientInfoCollector", " ", e);
        }
        return result;
    }

    /**
     * Returns the raw string for one key, or null. When context is null, APPLICATION_VERSION,
     * PROGRAM_BUILD and CARRIER return an error: text rather than null, and that text then ends up
     * in the payload. UNIQUE_ID has its own catch and yields null on failure.
     */
    static String readInfoValue(ClientInfoKey key, Context context) {
        String result = null;

        try {
            switch (key) {
                case APPLICATION_VERSION:
                    if (context != null) {
                        result = AppInfoReport.getAppVersion(context, false);
                    } else {
                        result = "error:" + "context is null";
                    }
                    break;
                case DEVICE_INFO_OS:
                    result = "Android";
                    break;
                case DEVICE_INFO_MODEL:
                    result = Build.MODEL;
                    break;
                case OS_VERSION:
                    result = Build.VERSION.RELEASE;
                    break;
                case PROGRAM_BUILD:
                    if (context != null) {
                        result = context.getString(R.string.svn_revision);
                    } else {
                        result = "error:" + "context is null";
                    }
                    break;
                case LOCALE:
                    // Locale.toString joins language and country with an underscore, for example
                    // en_US.
                    result = Locale.getDefault().toString();
                    break;
                case MANUFACTURE:
                    // MANUFACTURE is filled from Build.BRAND and MANUFACTURE_BRAND from
                    // SystemInfoCollector. They reach ClientInfoData as manufacturer and brand
                    // respectively.
                    result = Build.BRAND;
                    break;
                case MANUFACTURE_BRAND:
                    result = SystemInfoCollector.getManufacturer();
                    break;
                case UNIQUE_ID:
                    try {
                        result = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                    } catch (Throwable e) {
                        Logger3.debugWithException("[RC] RCClientInfoCollector", " ", e);
                    }
                    break;
                case CARRIER:
                    if (context != null) {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // getSimOperator returns the SIM's MCC+MNC code, or an empty string when
                        // no SIM is ready. If the telephony service is missing, the call throws
                        // inside the try and the result stays null.
                        result = telephonyManager.getSimOperator();
                    } else {
                        result = "error:" + "context is null";
                    }
                    break;
                case APPLICATION_ID:
                    result = " 1";
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
        }

        // Any exception from the switch is swallowed, and result keeps whatever value it held,
        // which is null unless the failing case had already assigned one.
        return result;
    }
}
