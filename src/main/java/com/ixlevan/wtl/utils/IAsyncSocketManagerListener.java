/*
 * Receives one detection outcome: a reachable proxy item, or all proxies failing.
 */
package com.ixlevan.wtl.utils;

public interface IAsyncSocketManagerListener {
    void onProxyReachableDetected(boolean primaryProxySet, ProxyItem proxyItem);

    void onAllProxiesNotReachableDetected();
}
