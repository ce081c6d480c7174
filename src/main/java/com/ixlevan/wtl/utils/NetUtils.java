/*
 * Stateless network and byte helpers. They define integer codes for radio generations and
 * connection types with display names for the connection types, format bytes as hex, encode UTF-8,
 * load text files with byte-order-mark handling, and look up a MAC or non-loopback IP address from
 * the device's network interfaces. The address lookups return an empty string, and getUTF8Bytes
 * returns null, instead of throwing.
 */
package com.ixlevan.wtl.utils;

import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetUtils {
    
    /**
     * Returned by getRadioNetworkClass. These codes form a separate space from the NETWORK_TYPE_*
     * values below and overlap them numerically: 1 means 2G here but WWAN there.
     */
    public static final int RADIO_NETWORK_CLASS_UNKNOWN = 0;
    public static final int RADIO_NETWORK_CLASS_2G = 1;
    public static final int RADIO_NETWORK_CLASS_3G = 2;
    public static final int RADIO_NETWORK_CLASS_4G = 3;

    /**
     * Produced by InternetConnection.getCurrentNetworkType and named by getNetworkTypeName.
     * NETWORK_TYPE_WIFI is 0, so zero is a valid type, not an empty value.
     */
    public static final int NETWORK_TYPE_WIFI = 0;
    public static final int NETWORK_TYPE_WWAN = 1;
    public static final int NETWORK_TYPE_WWAN2G = 2;
    public static final int NETWORK_TYPE_WWAN3G = 3;
    public static final int NETWORK_TYPE_WWAN4G = 4;
    public static final int NETWORK_TYPE_UNKNOWN = 5;

    /**
     * Convert the bytes array to an upper-case hex string.
     * 
     * @param bytes bytes to convert.
     * @return converted string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns negative bytes into 0..255, and padding values under 16
            // keeps two digits per byte. Example: {0x0A, (byte) 0xFF} gives "0AFF".
            int val = bytes[i] & 0xff;
            if (val < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(val).toUpperCase());
        }
        return hexString.toString();
    }

    /**
     * Returns null instead of throwing when encoding fails. A null str also throws inside the try
     * and yields null.
     */
    public static byte[] getUTF8Bytes(String str) {
        byte[] result = null;
        try {
            result = str.getBytes("UTF-8");
        } catch (Exception ex) {
            // ignore.
        }

        return result;
    }

    /**
     * Reads the whole file in 1024-byte chunks. If the first chunk starts with a UTF-8 byte-order
     * mark, the mark is dropped and the rest is decoded as UTF-8. Otherwise the bytes are decoded
     * with the platform default charset. Open and read errors propagate as IOException, and close
     * errors in finally are ignored.
     */
    public static String loadFileAsString(String filePath) throws IOException {
        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(filePath), 1024);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            int readLen = 0;
            int totalLen = 0;
            boolean isUTF8BOMFile = false;
            byte[] buffer = new byte[1024];
            while ((readLen = reader.read(buffer)) != -1) {
                // Only the first chunk is checked, since a byte-order mark can appear only at the
                // start of the file.
                if (totalLen == 0) {
                    if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
                        // The file is a utf8 bom file.
                        isUTF8BOMFile = true;
                        os.write(buffer, 3, readLen - 3);
                    } else {
                        os.write(buffer, 0, readLen);
                    }
                } else {
                    os.write(buffer, 0, readLen);
                }

                totalLen += readLen;
            }

            if (isUTF8BOMFile) {
                return new String(os.toByteArray(), "UTF-8");
            } else {
                return new String(os.toByteArray());
            }
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * With a null interfaceName, the first enumerated interface is used. Otherwise the first
     * interface whose name matches case-insensitively is used. If the chosen interface has no
     * hardware address, the method returns an empty string without checking further interfaces.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName))
                        continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        return "";
    }

    /**
     * Returns the first non-loopback address in enumeration order, so whether it is IPv4 or IPv6
     * depends on interface order. Returns an empty string when none is found or enumeration
     * throws.
     */
    public static String getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        // IPv4 addresses are returned as they are
                        if (isIPv4) {
                            return sAddr;
                        } else {
                            // Example: "FE80::1%WLAN0" becomes "FE80::1".
                            int delim = sAddr.indexOf('%'); // drop ip6 zone index
                                                            // suffix
                            return delim < 0 ? sAddr : sAddr.substring(0, delim);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        return "";
    }

    /**
     * Maps a TelephonyManager radio type to a RADIO_NETWORK_CLASS_* code, using the same grouping
     * as InternetConnection. Unlike that class, any unlisted type gives
     * RADIO_NETWORK_CLASS_UNKNOWN.
     */
    public static int getRadioNetworkClass(int radioNetworkType)
    {
        int result = RADIO_NETWORK_CLASS_UNKNOWN;
        switch( radioNetworkType ) {
        case TelephonyManager.NETWORK_TYPE_LTE:
            result = RADIO_NETWORK_CLASS_4G;
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            result = RADIO_NETWORK_CLASS_3G;
            break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            result = RADIO_NETWORK_CLASS_2G;
            break;
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            result = RADIO_NETWORK_CLASS_UNKNOWN;
            break;
        default:
            result = RADIO_NETWORK_CLASS_UNKNOWN;
            break;
        }

        return result;
    }

    /**
     * Display label for a NETWORK_TYPE_* code. Out-of-range values such as -1 or 6 give "UNKNOWN".
     */
    public static String getNetworkTypeName(int networkType)
    {
        String result = "UNKNOWN";

        switch( networkType ) {
            case NETWORK_TYPE_WIFI:
                result = "WiFi";
                break;
            case NETWORK_TYPE_WWAN:
                result = "WWAN";
                break;
            case NETWORK_TYPE_WWAN2G:
                result = "WWAN(2G)";
                break;
            case NETWORK_TYPE_WWAN3G:
                result = "WWAN(3G)";
                break;
            case NETWORK_TYPE_WWAN4G:
                result = "WWAN(4G)";
                break;
            case NETWORK_TYPE_UNKNOWN:
                result = "UNKNOWN";
                break;
            default:
                result = "UNKNOWN";
                break;
        }

        return result;
    }
}
