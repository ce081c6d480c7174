/*
 * Opens links in custom tabs and keeps one service binding for session reuse. bind() resolves a
 * browser package and binds through a ServiceConnectionProxy, which calls onServiceConnected to
 * store and warm up the client; getSession and mayLaunchUrl do work only after that. unbind() or a
 * service disconnect clears client and session, and the optional ConnectionListener hears of each
 * connect and disconnect.
 */
package com.ixlevan.android.utils.customtabs;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import java.util.List;

public class CustomTabsManager implements CustomTabsConnectionListener {
    private CustomTabsSession session;
    private CustomTabsClient client;
    private CustomTabsServiceConnection serviceConnection;
    private ConnectionListener callback;

    /**
     * Static and independent of any binding: it resolves the package on each call, pins the intent
     * to it, and hands the URL to fallbackListener when no package qualifies; with a null fallback
     * nothing happens.
     */
    public static void launchUrl(Activity activity,
                                 CustomTabsIntent customTabsIntent,
                                 Uri url,
                                 OpenFallbackListener fallbackListener) {
        String chromePackage = ChromePackageResolver.findChromePackage(activity);
        if (chromePackage != null) {
            customTabsIntent.intent.setPackage(chromePackage);
            customTabsIntent.launchUrl(activity, url);
        } else {
            if (fallbackListener != null) {
                fallbackListener.onFallback(activity, url);
            }
        }
    }

    public interface OpenFallbackListener {
        void onFallback(Activity activity, Uri uri);
    }

    /**
     * Does nothing when bind found no package or unbind already ran, since serviceConnection is
     * then null.
     */
    public void unbind(Activity activity) {
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);

            serviceConnection = null;
            client = null;
            session = null;
        }
    }

    /**
     * Creates the session lazily from the connected client and caches it; while no client is
     * connected it drops any cached session and returns null.
     */
    public CustomTabsSession getSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(null);
        }

        return session;
    }

    public void setCallback(ConnectionListener callback) {
        this.callback = callback;
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    public void bind(Activity activity) {
        // The guard keeps repeated calls while bound or binding from creating a second connection.
        if (client == null && serviceConnection == null) {
            String chromePackage = ChromePackageResolver.findChromePackage(activity);
            if (chromePackage != null) {
                serviceConnection = new ServiceConnectionProxy(this);
                CustomTabsClient.bindCustomTabsService(activity, chromePackage, serviceConnection);
            }

        }
    }

    public boolean mayLaunchUrl(Uri aUrl, Bundle aExtras, List<Bundle> otherLikelyBundles) {
        if (client != null) {
            CustomTabsSession session = getSession();

            if (session != null) {
                return session.mayLaunchUrl(aUrl, aExtras, otherLikelyBundles);
            }
        }

        return false;
    }

    @Override
    public void onServiceConnected(CustomTabsClient aClient) {
        client = aClient;
        // Warm-up is requested as soon as the client arrives, before the callback is told.
        client.warmup(0L);
        if (callback != null) {
            callback.onConnected();
        }
    }

    @Override
    public void onServiceDisconnected() {
        client = null;
        session = null;
        if (callback != null) {
            callback.onDisconnected();
        }
    }


}
