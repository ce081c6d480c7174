/*
 * Each startConnectServer call starts a new thread that tries a plain TCP connect to the proxy's
 * host and port with a five-second timeout. The thread closes the socket whatever happened and
 * reports the outcome to the listener. cancelConnection sets a flag the thread checks before
 * reporting and closes the socket in flight, which ends a pending connect early. Reports from all
 * instances share one class lock, so they reach listeners one at a time.
 */
package com.ixlevan.wtl.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Probes one proxy by opening a TCP connection to it on a background thread and reports the
 * outcome to its listener, unless the probe was cancelled first.
 */
public class AsyncSocket {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final ProxyItem proxyItem;
    private final IAsyncSocketListener listener;
    private volatile boolean cancelled;
    /**
     * Socket of the running probe, kept so cancelConnection on another thread can close it.
     */
    private volatile Socket socket;

    public AsyncSocket(ProxyItem proxyItem, IAsyncSocketListener listener) {
        this.proxyItem = proxyItem;
        this.listener = listener;
    }

    public void startConnectServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = false;
                Socket s = new Socket();
                socket = s;
                try {
                    s.connect(new InetSocketAddress(proxyItem.getHost(), proxyItem.getPort()), CONNECT_TIMEOUT_MS);
                    connected = true;
                } catch (IOException | IllegalArgumentException e) {
                    connected = false;
                } finally {
                    // The socket only tests reachability, so it is closed whether or not the
                    // connect worked.
                    close(s);
                }
                // Results reach the listener one at a time.
                synchronized (AsyncSocket.class) {
                    // A cancel made before this check suppresses the report; the outcome fills
                    // both boolean arguments.
                    if (!cancelled && listener != null) {
                        listener.onSocketResult(AsyncSocket.this, connected, connected);
                    }
                }
            }
        }, "AsyncSocket " + proxyItem).start();
    }

    public void cancelConnection() {
        cancelled = true;
        // Reads the volatile field once so the null check and the close use the same socket.
        Socket s = socket;
        if (s != null) {
            close(s);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public String toString() {
        return String.valueOf(proxyItem);
    }
}
