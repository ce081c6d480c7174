/*
 * Callback for an AsyncConnection result, carrying success and reachability flags.
 */
package com.ixlevan.wtl.utils;

public interface IAsyncConnectionListener {
    void OnConnectionResult(AsyncConnection connection, boolean connectionSuccess, boolean proxyReachable);
}
