/*
 * Callback through which an AsyncSocket reports connection success and reachability.
 */
package com.ixlevan.wtl.utils;

public interface IAsyncSocketListener {
    void onSocketResult(AsyncSocket socket, boolean success, boolean proxyReachable);
}
