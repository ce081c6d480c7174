/*
 * Parses the proxy text into host and port once, at construction, and keeps the raw text for
 * toString. Two volatile flags carry a probe's outcome between threads. Without a port, 5060 is
 * used.
 */
package com.ixlevan.wtl.utils;

import android.text.TextUtils;

/**
 * One SIP proxy address ("host:port", IPv6 as "[addr]:port") and the result of probing it.
 */
public class ProxyItem {
    private final String proxy;
    private String host;
    private int port = 5060;
    private volatile boolean detectionDone;
    private volatile boolean reachable;

    public ProxyItem(String proxy) {
        this.proxy = proxy;
        if (TextUtils.isEmpty(proxy)) {
            return;
        }
        String address = proxy.contains(";") ? proxy.substring(0, proxy.indexOf(';')) : proxy;
        int colon = address.lastIndexOf(':');
        // Bracketed IPv6: "[::1]:5070" gives host "::1" and port 5070; with no colon after ']' the
        // port stays 5060.
        if (address.startsWith("[")) {
            int end = address.indexOf(']');
            host = address.substring(1, end);
            colon = address.indexOf(':', end);
        } else if (colon > 0 && address.indexOf(':') != colon) {
            host = address;
            colon = -1;
        } else {
            host = colon > 0 ? address.substring(0, colon) : address;
        }
        if (colon > 0) {
            try {
                port = Integer.parseInt(address.substring(colon + 1));
            } catch (NumberFormatException e) {
                // A non-numeric port clears the host, which makes isValid return false.
                host = null;
            }
        }
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(host) && port > 0 && port <= 65535;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isDetectionDone() {
        return detectionDone;
    }

    public void setDetectionDone(boolean detectionDone) {
        this.detectionDone = detectionDone;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    @Override
    public String toString() {
        return proxy;
    }
}
