/*
 * Checks AsyncSocketManager's reachability probe over TCP on loopback. The primary set points at a
 * port with no listener and the backup set at a listening socket, so the listener must report the
 * backup item. A latch released by either callback bounds the wait to ten seconds.
 */
package com.ixlevan.wtl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** After a failed SIP registration the proxies are probed and the reachable set is reported. */
@RunWith(RobolectricTestRunner.class)
public class ProxyProbeTest {

    @Test
    public void reportsTheBackupSetWhenOnlyItAnswers() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int closedPort;
        // Binding to port 0 and closing the socket at once yields a port that nothing listens on,
        // so a connect to it is expected to be refused.
        try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
            closedPort = probe.getLocalPort();
        }
        // A bound socket with backlog 1 lets the TCP connect complete without accept ever being
        // called.
        try (ServerSocket backup = new ServerSocket(0, 1, loopback)) {
            ProxySet primary = new ProxySet(loopback.getHostAddress() + ":" + closedPort + ";transport=tcp", "");
            ProxySet backupSet = new ProxySet(loopback.getHostAddress() + ":" + backup.getLocalPort(), null);
            // Starts as true, so assertFalse below shows that the callback ran and reported the
            // backup set.
            final boolean[] primaryReported = {true};
            final ProxyItem[] reported = {null};
            final CountDownLatch done = new CountDownLatch(1);
            IAsyncSocketManagerListener listener = new IAsyncSocketManagerListener() {
                @Override
                public void onProxyReachableDetected(boolean primaryProxySet, ProxyItem proxyItem) {
                    primaryReported[0] = primaryProxySet;
                    reported[0] = proxyItem;
                    done.countDown();
                }

                @Override
                public void onAllProxiesNotReachableDetected() {
                    // Counts down as well, so a probe with no reachable proxy ends the wait and
                    // the assertions below report the failure.
                    done.countDown();
                }
            };
            new AsyncSocketManager(primary, backupSet, false, true, listener).startConnectionDetection();

            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertFalse(primaryReported[0]);
            assertEquals(backup.getLocalPort(), reported[0].getPort());
            // The primary IPv4 item must be marked both as probed and as unreachable.
            assertFalse(primary.getIpv4ProxyItem().isReachable());
            assertTrue(primary.getIpv4ProxyItem().isDetectionDone());
        }
    }
}
