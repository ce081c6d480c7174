package com.ixlevan.wtl.utils;

/**
 * The IPv4 and IPv6 proxies of one proxy set (primary or backup) of the SIP account.
 */
public class ProxySet {
    private final ProxyItem ipv4ProxyItem;
    private final ProxyItem ipv6ProxyItem;

    public ProxySet(String proxy, String ipv6Proxy) {
        ipv4ProxyItem = new ProxyItem(proxy);
        ipv6ProxyItem = new ProxyItem(ipv6Proxy);
    }

    public ProxyItem getIpv4ProxyItem() {
        return ipv4ProxyItem;
    }

    public ProxyItem getIpv6ProxyItem() {
        return ipv6ProxyItem;
    }
}
