/*
 * Checks up to four proxy endpoints in parallel, the IPv4 and IPv6 items of a first and a
 * secondary ProxySet, and reports one outcome to a listener that is held weakly. The constructor
 * orders the two sets by the primaryFirst flag. startConnectionDetection then opens an AsyncSocket
 * for each valid item and marks every other present item as done and unreachable. Each socket
 * calls back into onSocketResult, which records the result on its ProxyItem, cancels sockets that
 * rank lower once a higher one succeeds, and then re-evaluates the priority order. The mReported
 * flag limits each round to one report, and clear() sets it to block any later report.
 */
package com.ixlevan.wtl.utils;

import com.ixlevan.wtl.client.Logger;

import java.lang.ref.WeakReference;

/**
 * Implements IAsyncSocketListener so that it can be passed as the callback to each AsyncSocket it
 * creates.
 */
public class AsyncSocketManager implements IAsyncSocketListener {
    /**
     * False means the constructor stored the second argument as mFirstProxySet, and
     * reportAvailableProxy reads this flag to translate results back to the caller's argument
     * order.
     */
    private boolean mPrimaryFrist;
    /**
     * When true, IPv4 items are never probed and are marked done and unreachable, so only IPv6
     * items can be reported.
     */
    private boolean mIsUsingIPv6;

    /**
     * The set ranked higher after the constructor's ordering. It may be null, and the detection
     * checks then treat its items as done and unreachable.
     */
    private ProxySet mFirstProxySet;
    /**
     * Each socket field stays null when its item was missing or not probed. onSocketResult
     * identifies callbacks by reference equality against these four fields.
     */
    private AsyncSocket mFirstIpv4Socket;
    private AsyncSocket mFirstIpv6Socket;

    private ProxySet mSecondaryProxySet;
    private AsyncSocket mSecondaryIpv4Socket;
    private AsyncSocket mSecondaryIpv6Socket;

    /**
     * Set once a result has been delivered, or by clear(). Every later evaluation then returns
     * immediately.
     */
    private boolean mReported;
    /**
     * Held weakly so this manager does not keep the listener alive. If the listener has been
     * collected, reports are dropped silently.
     */
    private WeakReference<IAsyncSocketManagerListener> mManagerListener;

    public AsyncSocketManager(ProxySet firstProxySet, ProxySet secondProxySet, boolean isUsingIPv6, boolean primaryFirst, IAsyncSocketManagerListener listener) {
        mPrimaryFrist = primaryFirst;
        mIsUsingIPv6 = isUsingIPv6;

        mReported = false;
        mManagerListener = new WeakReference<IAsyncSocketManagerListener>(listener);

        // Example: with primaryFirst false and sets A and B, B is stored as first and A as
        // secondary, so B is probed and reported ahead of A.
        if (mPrimaryFrist) {
            mFirstProxySet = firstProxySet;
            mSecondaryProxySet = secondProxySet;
        } else {
            mFirstProxySet = secondProxySet;
            mSecondaryProxySet = firstProxySet;
        }
    }

    /**
     * Only sets the reported flag. Later socket results are still recorded on their ProxyItem, but
     * no listener callback fires. Open sockets are not cancelled here.
     */
    public void clear() {
        mReported = true;
    }

    /**
     * Must be called after construction for any result to arrive. Each probed item has its done
     * flag reset before its socket starts, so the reporting checks wait for it. Items that are
     * invalid, or IPv4 items in IPv6 mode, are settled at once as done and unreachable.
     */
    public void startConnectionDetection() {
        if (mFirstProxySet != null) {
            if (mFirstProxySet.getIpv4ProxyItem() != null && mFirstProxySet.getIpv4ProxyItem().isValid() && !mIsUsingIPv6) {
                mFirstProxySet.getIpv4ProxyItem().setDetectionDone(false);

                // The done flag is cleared before startConnectServer. Clearing it afterwards could
                // overwrite a result the socket had already reported.
                mFirstIpv4Socket = new AsyncSocket(mFirstProxySet.getIpv4ProxyItem(), this);
                mFirstIpv4Socket.startConnectServer();
            } else if (mFirstProxySet.getIpv4ProxyItem() != null) {
                mFirstProxySet.getIpv4ProxyItem().setDetectionDone(true);
                mFirstProxySet.getIpv4ProxyItem().setReachable(false);
            }

            if (mFirstProxySet.getIpv6ProxyItem() != null && mFirstProxySet.getIpv6ProxyItem().isValid()) {
                mFirstProxySet.getIpv6ProxyItem().setDetectionDone(false);

                mFirstIpv6Socket = new AsyncSocket(mFirstProxySet.getIpv6ProxyItem(), this);
                mFirstIpv6Socket.startConnectServer();
            } else if (mFirstProxySet.getIpv6ProxyItem() != null) {
                mFirstProxySet.getIpv6ProxyItem().setDetectionDone(true);
                mFirstProxySet.getIpv6ProxyItem().setReachable(false);
            }
        }

        // The secondary set is probed at the same time as the first set, not after it. Priority is
        // applied only when results are evaluated.
        if (mSecondaryProxySet != null) {
            if (mSecondaryProxySet.getIpv4ProxyItem() != null && mSecondaryProxySet.getIpv4ProxyItem().isValid() && !mIsUsingIPv6) {
                mSecondaryProxySet.getIpv4ProxyItem().setDetectionDone(false);

                mSecondaryIpv4Socket = new AsyncSocket(mSecondaryProxySet.getIpv4ProxyItem(), this);
                mSecondaryIpv4Socket.startConnectServer();
            } else if (mSecondaryProxySet.getIpv4ProxyItem() != null) {
                mSecondaryProxySet.getIpv4ProxyItem().setDetectionDone(true);
                mSecondaryProxySet.getIpv4ProxyItem().setReachable(false);
            }

            if (mSecondaryProxySet.getIpv6ProxyItem() != null && mSecondaryProxySet.getIpv6ProxyItem().isValid()) {
                mSecondaryProxySet.getIpv6ProxyItem().setDetectionDone(false);

                mSecondaryIpv6Socket = new AsyncSocket(mSecondaryProxySet.getIpv6ProxyItem(), this);
                mSecondaryIpv6Socket.startConnectServer();
            } else if (mSecondaryProxySet.getIpv6ProxyItem() != null) {
                mSecondaryProxySet.getIpv6ProxyItem().setDetectionDone(true);
                mSecondaryProxySet.getIpv6ProxyItem().setReachable(false);
            }
        }

        Logger.d("<TAS HA> -- Start connection DONE");
    }

    /**
     * Called by each AsyncSocket when it finishes. A proxy counts as usable only when both
     * connectSuccess and connectReachable are true.
     */
    @Override
    public void onSocketResult(AsyncSocket finishedSocket, boolean connectSuccess, boolean connectReachable) {
        Logger.w("<TAS HA> -- On socket connection result. Proxy %s success %b reachable %b", finishedSocket.toString(), connectSuccess, connectReachable);
        boolean proxyUsable = connectSuccess && connectReachable;

        // A socket that matches none of the four fields updates nothing, but it still triggers a
        // re-evaluation below.
        if (finishedSocket == mFirstIpv4Socket) {
            Logger.d(String.format("<TAS HA> -- First IPv4 proxy reachable: %b", proxyUsable));
            mFirstProxySet.getIpv4ProxyItem().setDetectionDone(true);
            mFirstProxySet.getIpv4ProxyItem().setReachable(proxyUsable);

            // A first-set IPv4 success is the top-priority outcome, so all three other probes are
            // cancelled.
            if (proxyUsable) {
                Logger.d("<TAS HA> -- First IPv4 proxy is reachable. Cancel all other connection");
                if (mFirstIpv6Socket != null) {
                    mFirstIpv6Socket.cancelConnection();
                }

                if (mSecondaryIpv4Socket != null) {
                    mSecondaryIpv4Socket.cancelConnection();
                }

                if (mSecondaryIpv6Socket != null) {
                    mSecondaryIpv6Socket.cancelConnection();
                }
            }
        } else if (finishedSocket == mFirstIpv6Socket) {
            Logger.d(String.format("<TAS HA> -- First IPv6 proxy reachable: %b", proxyUsable));
            mFirstProxySet.getIpv6ProxyItem().setDetectionDone(true);
            mFirstProxySet.getIpv6ProxyItem().setReachable(proxyUsable);

            // Only the secondary probes are cancelled. The first IPv4 probe keeps running because
            // it still outranks this item, and the report for this item waits until it finishes.
            if (proxyUsable) {
                Logger.d("<TAS HA> -- First IPv6 proxy is reachable. Cancel secondary proxy connection");

                if (mSecondaryIpv4Socket != null) {
                    mSecondaryIpv4Socket.cancelConnection();
                }

                if (mSecondaryIpv6Socket != null) {
                    mSecondaryIpv6Socket.cancelConnection();
                }
            }
        } else if (finishedSocket == mSecondaryIpv4Socket) {
            Logger.d(String.format("<TAS HA> -- Secondary IPv4 proxy reachable: %b", proxyUsable));
            mSecondaryProxySet.getIpv4ProxyItem().setDetectionDone(true);
            mSecondaryProxySet.getIpv4ProxyItem().setReachable(proxyUsable);

            // Only the secondary IPv6 probe is cancelled. The first-set probes keep running
            // because a success there still outranks this item.
            if (proxyUsable) {
                Logger.d("<TAS HA> -- Secondary IPv4 proxy is reachable. Cancel secondary IPv6 proxy connection");

                if (mSecondaryIpv6Socket != null) {
                    mSecondaryIpv6Socket.cancelConnection();
                }
            }
        } else if (finishedSocket == mSecondaryIpv6Socket) {
            // Lowest-ranked item, so a success here cancels nothing.
            Logger.d(String.format("<TAS HA> -- Secondary IPv6 proxy reachable: %b", proxyUsable));
            mSecondaryProxySet.getIpv6ProxyItem().setDetectionDone(true);
            mSecondaryProxySet.getIpv6ProxyItem().setReachable(proxyUsable);
        }

        // Runs after every callback, failures included, because a failure can be what allows a
        // lower-ranked success or the all-failed case to be reported.
        reportReachableProxyIfNecessary();
    }

    /**
     * Reports the highest-ranked reachable item only once every item ranked above it has settled
     * as unreachable. Example: while first IPv4 is pending and secondary IPv4 is reachable,
     * nothing is reported. When first IPv4 and first IPv6 have both settled as unreachable, the
     * next evaluation reports secondary IPv4 with primaryProxySet false.
     */
    private void reportReachableProxyIfNecessary() {
        if (mReported) {
            return;
        }

        if (isFirstIpv4ProxyDetectionDone() && isFirstIpv4ProxyReachable()) {
            Logger.d("<TAS HA> -- First IPv4 Reachable");
            reportAvailableProxy(true, mFirstProxySet.getIpv4ProxyItem());
        } else if (isFirstIpv4ProxyDetectionDone() && !isFirstIpv4ProxyReachable() && isFirstIpv6ProxyDetectionDone() && isFirstIpv6ProxyReachable()) {
            Logger.d("<TAS HA> -- First IPv4 Unreachable. First IPv6 Reachable");
            reportAvailableProxy(true, mFirstProxySet.getIpv6ProxyItem());
        } else if (isFirstProxySetDetectionDone() && !isFirstProxySetReachable() && isSecondaryIpv4ProxyDetectionDone() && isSecondaryIpv4ProxyReachable()) {
            Logger.d("<TAS HA> -- First Proxies Unreachable. Secondary IPv4 Reachable");
            reportAvailableProxy(false, mSecondaryProxySet.getIpv4ProxyItem());
        } else if (isFirstProxySetDetectionDone() && !isFirstProxySetReachable() && isSecondaryIpv4ProxyDetectionDone() && !isSecondaryIpv4ProxyReachable() && isSecondaryIpv6ProxyDetectionDone() && isSecondaryIpv6ProxyReachable()) {
            Logger.d("<TAS HA> -- First Proxies Unreachable. Secondary IPv4 Unreachable. Secondary IPv6 reachable");
            reportAvailableProxy(false, mSecondaryProxySet.getIpv6ProxyItem());
        } else if (isFirstProxySetDetectionDone() && !isFirstProxySetReachable() && isSecondaryProxySetDetectionDone() && !isSecondaryProxySetReachable()) {
            Logger.d("<TAS HA> -- First Proxies Unreachable. Secondary Proxies Un reachable. Report all proxies Unreachable");
            reportAllProxiesFailed();
        } else {
            Logger.d("<TAS HA> -- No enough information to report available proxy.");
            Logger.d(String.format("<TAS HA> -- Detection Done: First (%b : %b) Secondary (%b : %b)", isFirstIpv4ProxyDetectionDone(), isFirstIpv6ProxyDetectionDone(), isSecondaryIpv4ProxyDetectionDone(), isSecondaryIpv6ProxyDetectionDone()));
            Logger.d(String.format("<TAS HA> -- Reachable: First (%b : %b) Secondary (%b : %b)", isFirstIpv4ProxyReachable(), isFirstIpv6ProxyReachable(),
                    isSecondaryIpv4ProxyReachable(), isSecondaryIpv6ProxyReachable()));
        }
    }

    /**
     * primaryProxySet arrives relative to the stored order, where true means mFirstProxySet.
     * mReported is set before the listener check, so the round still ends even when the listener
     * has been collected.
     */
    private void reportAvailableProxy(boolean primaryProxySet, ProxyItem proxyItem) {
        mReported = true;

        // The sets were swapped in the constructor, so swap the flag back
        if (!mPrimaryFrist) {
            primaryProxySet = !primaryProxySet;
        }

        if (mManagerListener != null && mManagerListener.get() != null) {
            IAsyncSocketManagerListener listener = mManagerListener.get();

            if (mManagerListener != null) {
                listener.onProxyReachableDetected(primaryProxySet, proxyItem);
            }
        }
    }

    /**
     * Like reportAvailableProxy, marks the round as reported even when the listener is gone.
     */
    private void reportAllProxiesFailed() {
        mReported = true;

        if (mManagerListener != null && mManagerListener.get() != null) {
            IAsyncSocketManagerListener listener = mManagerListener.get();

            if (mManagerListener != null) {
                listener.onAllProxiesNotReachableDetected();
            }
        }
    }

    /**
     * The per-item checks count a missing set or item as done, so these aggregates never wait on
     * absent items.
     */
    private boolean isFirstProxySetDetectionDone() {
        return isFirstIpv4ProxyDetectionDone() && isFirstIpv6ProxyDetectionDone();
    }

    private boolean isSecondaryProxySetDetectionDone() {
        return isSecondaryIpv4ProxyDetectionDone() && isSecondaryIpv6ProxyDetectionDone();
    }

    private boolean isFirstProxySetReachable() {
        return isFirstIpv4ProxyReachable() || isFirstIpv6ProxyReachable();
    }

    private boolean isSecondaryProxySetReachable() {
        return isSecondaryIpv4ProxyReachable() || isSecondaryIpv6ProxyReachable();
    }

    /**
     * Returns true when the set or the item is null, treating it as settled.
     */
    private boolean isFirstIpv4ProxyDetectionDone() {
        return mFirstProxySet != null && mFirstProxySet.getIpv4ProxyItem() != null ? mFirstProxySet.getIpv4ProxyItem().isDetectionDone() : true;
    }

    private boolean isFirstIpv6ProxyDetectionDone() {
        return mFirstProxySet != null && mFirstProxySet.getIpv6ProxyItem() != null ? mFirstProxySet.getIpv6ProxyItem().isDetectionDone() : true;
    }

    private boolean isSecondaryIpv4ProxyDetectionDone() {
        return mSecondaryProxySet != null && mSecondaryProxySet.getIpv4ProxyItem() != null ? mSecondaryProxySet.getIpv4ProxyItem().isDetectionDone() : true;
    }

    private boolean isSecondaryIpv6ProxyDetectionDone() {
        return mSecondaryProxySet != null && mSecondaryProxySet.getIpv6ProxyItem() != null ? mSecondaryProxySet.getIpv6ProxyItem().isDetectionDone() : true;
    }

    /**
     * Requires the done flag as well as the reachable flag, so a reachable value left from an
     * earlier run does not count while a new probe is pending.
     */
    private boolean isFirstIpv4ProxyReachable() {
        return mFirstProxySet != null && mFirstProxySet.getIpv4ProxyItem() != null && mFirstProxySet.getIpv4ProxyItem().isDetectionDone() && mFirstProxySet.getIpv4ProxyItem().isReachable();
    }

    private boolean isFirstIpv6ProxyReachable() {
        return mFirstProxySet != null && mFirstProxySet.getIpv6ProxyItem() != null && mFirstProxySet.getIpv6ProxyItem().isDetectionDone() && mFirstProxySet.getIpv6ProxyItem().isReachable();
    }

    private boolean isSecondaryIpv4ProxyReachable() {
        return mSecondaryProxySet != null && mSecondaryProxySet.getIpv4ProxyItem() != null && mSecondaryProxySet.getIpv4ProxyItem().isDetectionDone() && mSecondaryProxySet.getIpv4ProxyItem().isReachable();
    }

    private boolean isSecondaryIpv6ProxyReachable() {
        return mSecondaryProxySet != null && mSecondaryProxySet.getIpv6ProxyItem() != null && mSecondaryProxySet.getIpv6ProxyItem().isDetectionDone() && mSecondaryProxySet.getIpv6ProxyItem().isReachable();
    }
}
