/*
 * Keeps one HTTP client and connection manager in static fields and offers a shutdown that closes
 * the manager.
 */
package com.ixlevan.android.http;

import com.lorsatec.android.logging.Logger3;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;

public class HttpClientFactory {
    private static HttpClient client;
    private static ClientConnectionManager connectionManager;

    public static void shutdown() {
        Logger3.info("[RC] HttpClientFactory", "shutdown()");
        if (connectionManager != null) {
            connectionManager.shutdown();
            // The client is cleared only when a manager exists, and the manager reference itself
            // is kept.
            client = null;
        }
    }
}
