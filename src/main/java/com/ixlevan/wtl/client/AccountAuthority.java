/*
 * Holds the settings of a SIP account and carries them across process boundaries as a Parcelable:
 * credentials, host, the primary, IPv6, backup and options proxies, transport, media mode, DSCP
 * values, timers and a list of SIP error codes. The three public constructors fill it differently.
 * One takes the transport directly; the other two take it from a transport parameter on the proxy
 * and otherwise keep the default. Backup port and timer intervals change only through setters or
 * the parcel, and writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.ixlevan.wtl.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Set;

public final class AccountAuthority implements Parcelable {
    private String username;
    private String password;
    private String authid;
    private String host;
    private String proxy;
    private String proxyIPv6;
    private String backupProxy;
    private String backupIpv6Proxy;
    private String preCallOptionsProxy;
    /**
     * Default kept by the two constructors without a transport argument when the proxy has no
     * transport parameter; the first constructor overwrites it, even with null.
     */
    private String transport = "tcp";
    private MediaMode mediaMode = MediaMode.PLAIN;
    /**
     * No public constructor sets backupPort or the two timer intervals, so a new instance has 0,
     * 30 and 30 until the setters run.
     */
    private int backupPort = 0;
    private int primaryTimerInterval = 30;
    private int backupTimerInterval = 30;
    private int dscp_signaling = 0;
    private int dscp_voice = 0;
    private int switchBackInterval = 0;
    private ArrayList<String> sipErrorCodes = null;

    public enum MediaMode {
        PLAIN,
        SECURE
    }

    /**
     * Public Constructor
     * @param username The username
     * @param pwd The password
     * @param authid The authorization ID
     * @param host The host address
     * @param proxy The proxy address URI
     * @param proxyIpv6 The IPv6 proxy address URI
     * @param backupProxy The backup proxy address URI
     * @param backupIpv6Proxy The Backup IPv6 proxy address URI
     * @param transport The transport type eg. tcp/udp/tls
     * @param dscp_signaling
     * @param dscp_voice
     */
    public AccountAuthority(String username, String pwd, String authid, String host, String proxy, String proxyIpv6, String backupProxy, String backupIpv6Proxy, String preCallOptionsProxy, String transport, String mediaMode, int dscp_signaling, int dscp_voice, int switchBackInterval, ArrayList<String> sipErrors) {
        // Stores every argument as passed. The proxy is not split on ';', transport comes from its
        // own argument, and the caller's sipErrors list is kept by reference, so later changes to
        // that list show here.
        this.username = username;
        this.password = pwd;
        this.authid = authid;
        this.host = host;
        this.proxy = proxy;
        this.proxyIPv6 = proxyIpv6;
        this.backupProxy = backupProxy;
        this.backupIpv6Proxy = backupIpv6Proxy;
        this.preCallOptionsProxy = preCallOptionsProxy;
        this.transport = transport;
        // valueOf is case-sensitive and accepts only PLAIN or SECURE; any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.mediaMode = MediaMode.valueOf(mediaMode);
        this.dscp_signaling = dscp_signaling;
        this.dscp_voice = dscp_voice;
        this.switchBackInterval = switchBackInterval;
        this.sipErrorCodes = sipErrors;
    }

    /**
     * Set-based variant with no transport argument. It copies the set into a new list in the set's
     * iteration order, so later changes to the set do not reach this object. proxy and sipErrors
     * must be non-null, since both are dereferenced.
     */
    public AccountAuthority(String username, String pwd, String authid, String host, String proxy, String proxyIpv6, String backupProxy, String backupIpv6Proxy, String preCallOptionsProxy, String mediaMode, int dscp_signaling, int dscp_voice, int switchBackInterval, Set<String> sipErrors) {
        this.username = username;
        this.password = pwd;
        this.authid = authid;
        this.host = host;
        this.proxy = proxy;
        this.proxyIPv6 = proxyIpv6;
        this.backupProxy = backupProxy;
        this.backupIpv6Proxy = backupIpv6Proxy;
        this.preCallOptionsProxy = preCallOptionsProxy;
        this.mediaMode = MediaMode.valueOf(mediaMode);
        this.switchBackInterval = switchBackInterval;

        sipErrorCodes = new ArrayList<String>();
        for(String s : sipErrors) {
            sipErrorCodes.add(s);
        }

        // Splits a proxy that carries a transport parameter. For example,
        // "host:5090;transport=tls" gives proxy "host:5090" and transport "tls". Other parameters
        // are ignored, and without a transport parameter the transport stays as it is.
        if (proxy.contains(";")) {
            this.proxy = proxy.substring(0, proxy.indexOf(';'));
            // transport here is the field, because this constructor has no parameter of that name,
            // so the fallback is the current default tcp.
            transport = transportParam(proxy.substring(proxy.indexOf(';') + 1), transport);
        }

        this.dscp_signaling = dscp_signaling;
        this.dscp_voice = dscp_voice;
    }

    /**
     * Same as the Set-based constructor except that the ArrayList is kept by reference, not
     * copied; an ArrayList argument selects this overload and any other Set selects the copying
     * one.
     */
    public AccountAuthority(String username, String pwd, String authid, String host, String proxyb, String proxyIpv6, String backupProxy, String backupIpv6Proxy, String preCallOptionsProxy, String mediaMode, int dscp_signaling, int dscp_voice, int switchBackInterval, ArrayList<String> sipErrors) {
        this.username = username;
        this.password = pwd;
        this.authid = authid;
        this.host = host;
        this.proxy = proxyb;
        this.proxyIPv6 = proxyIpv6;
        this.backupProxy = backupProxy;
        this.backupIpv6Proxy = backupIpv6Proxy;
        this.preCallOptionsProxy = preCallOptionsProxy;
        this.mediaMode = MediaMode.valueOf(mediaMode);
        this.switchBackInterval = switchBackInterval;

        this.sipErrorCodes = sipErrors;

        if (proxyb.contains(";")) {
            this.proxy = proxyb.substring(0, proxyb.indexOf(';'));
            transport = transportParam(proxyb.substring(proxyb.indexOf(';') + 1), transport);
        }

        this.dscp_signaling = dscp_signaling;
        this.dscp_voice = dscp_voice;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read.
     */
    private AccountAuthority(Parcel in) {
        this.username = in.readString();
        this.password = in.readString();
        this.authid = in.readString();
        this.host = in.readString();
        this.proxy = in.readString();
        this.proxyIPv6 = in.readString();
        this.backupProxy = in.readString();
        this.backupIpv6Proxy = in.readString();
        this.preCallOptionsProxy = in.readString();
        this.transport = in.readString();
        // The enum travels as its name(), so renaming a MediaMode constant makes parcels written
        // with the old name fail in valueOf.
        this.mediaMode = MediaMode.valueOf(in.readString());
        this.backupPort = in.readInt();
        this.primaryTimerInterval = in.readInt();
        this.backupTimerInterval = in.readInt();

        this.dscp_signaling = in.readInt();
        this.dscp_voice = in.readInt();
        this.switchBackInterval = in.readInt();

        // A new list is needed because readStringList fills the list it is given.
        sipErrorCodes = new ArrayList<String>();
        in.readStringList(sipErrorCodes);
    }

    /**
     * Get the User Name
     * @return user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * Get the user password
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Get the authorization id
     * @return authorization id
     */
    public String getAuthorizationId() {
        return authid;
    }

    /**
     * Get host address
     * @return host address
     */
    public String getHost() {
        return host;
    }

    /**
     * Get the proxy address URI
     * @return proxy address URI
     */
    public String getProxy() {
        return proxy;
    }

    /**
     * Get the IPv6 proxy address URI
     * @return IPv6 proxy address URI
     */
    public String getProxyIPv6() {
        return proxyIPv6;
    }

    /**
     * Get the backup proxy address URI
     * @return backup proxy address URI
     */
    public String getBackupProxy() {
        return backupProxy;
    }

    /**
     * Get the backup IPv6 proxy address URI
     * @return backup IPv6 proxy address URI
     */
    public String getBackupIpv6Proxy() {
        return backupIpv6Proxy;
    }

    /**
     * Get the preCallOptions proxy address URI
     * @return preCallOptions proxy address URI
     */
    public String getPreCallOptionsProxy() { return preCallOptionsProxy; }

    /**
     * Get the transport type
     * @return transport type
     */
    public String getTransport() {
        return transport;
    }

    /**
     * Get DSCP signaling
     * @return DSCP signaling
     */
    public int getDscpSignaling() {
        return dscp_signaling;
    }

    /**
     * Get DSCP voice
     * @return DSCP voice
     */
    public int getDscpVoice() {
        return dscp_voice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.username);
        out.writeString(this.password);
        out.writeString(this.authid);
        out.writeString(this.host);
        out.writeString(this.proxy);
        out.writeString(this.proxyIPv6);
        out.writeString(this.backupProxy);
        out.writeString(this.backupIpv6Proxy);
        out.writeString(this.preCallOptionsProxy);
        out.writeString(this.transport);
        // mediaMode must be non-null here; after setMediaMode(null), name() throws.
        out.writeString(this.mediaMode.name());
        out.writeInt(this.backupPort);
        out.writeInt(this.primaryTimerInterval);
        out.writeInt(this.backupTimerInterval);
        out.writeInt(this.dscp_signaling);
        out.writeInt(this.dscp_voice);
        out.writeInt(this.switchBackInterval);
        out.writeStringList(this.sipErrorCodes);
    }

    public static final Parcelable.Creator<AccountAuthority> CREATOR = new Parcelable.Creator<AccountAuthority>() {
        @Override
        public AccountAuthority createFromParcel(Parcel in) {
            return new AccountAuthority(in);
        }

        @Override
        public AccountAuthority[] newArray(int size) {
            return new AccountAuthority[size];
        }
    };

    @Override
    public String toString() {
        // Shows only username and host, never the password; username u and host h give u@h.
        return String.format("%s@%s", username, host);
    }

    /**
     * Returns the value of the first ';'-separated parameter whose name matches transport=
     * ignoring case, keeping the value's own case, or the fallback if none matches. Example: lr;
     * Transport=TLS splits into lr and Transport=TLS, and the second matches after trimming and
     * gives TLS.
     */
    private static String transportParam(String params, String fallback) {
        for (String p : params.split(";")) {
            String t = p.trim();
            // regionMatches returns false instead of throwing for parameters shorter than ten
            // characters, so the substring below is always in range.
            if (t.regionMatches(true, 0, "transport=", 0, 10)) {
                return t.substring(10);
            }
        }
        return fallback;
    }

    public MediaMode getMediaMode() {
        return mediaMode;
    }

    public void setMediaMode(MediaMode mediaMode) {
        this.mediaMode = mediaMode;
    }

    public void setBackupPort(int backupPort) {
        this.backupPort = backupPort;
    }

    public int getBackupPort() {
        return backupPort;
    }

    public void setPrimaryTimerInterval(int interval) {
        this.primaryTimerInterval = interval;
    }

    public int getPrimaryTimerInterval() {
        return primaryTimerInterval;
    }

    public void setBackupTimerInterval(int backupTimerInterval) {
        this.backupTimerInterval = backupTimerInterval;
    }

    public int getBackupTimerInterval() {
        return backupTimerInterval;
    }

    public int getSwitchBackInterval() {
        return switchBackInterval;
    }

    public void setSwitchBackInterval(int interval) {
        this.switchBackInterval = interval;
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter this account.
     */
    public ArrayList<String> getSipErrorCodes() {
        return sipErrorCodes;
    }

    public void setSipErrorCodes(ArrayList<String> codes) {
        sipErrorCodes = codes;
    }

    /**
     * Scans the codes in order and returns true at the first one that parses to errorCode. Entries
     * that are not plain integers, such as 5xx or 503 with a leading space, are logged and
     * skipped. Example: the list 503, x, 408 checked for 408 passes 503, logs x, then returns
     * true. The list must be non-null.
     */
    public boolean hasErrorCode(int errorCode) {
        boolean hasError = false;
        for(String code : sipErrorCodes) {
            try {
                int curCode = Integer.parseInt(code);
                if (curCode != errorCode) continue;
                hasError = true;
                return hasError;
            }
            catch(NumberFormatException ex) {
                Logger.w("<TAS HA> -- Cannot parse error code");
            }
        }
        return hasError;
    }
}
