/*
 * Picks a browser package able to host custom tabs: it lists every activity that handles a web
 * VIEW intent, keeps the enabled ones whose package also resolves the custom tabs service action,
 * then returns the first match from a fixed preference list, or null.
 */
package com.ixlevan.android.utils.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

class ChromePackageResolver {
    private ChromePackageResolver() {
    }

    public static String findChromePackage(Context context) {
        PackageManager pm = context.getPackageManager();

        // Find all handlers of a web VIEW intent.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // The URL only serves to match web handlers; MATCH_ALL returns all matching handlers
        // rather than only those with the default category filter.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL);

        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            boolean enabled = false;
            // A package whose application info cannot be read counts as disabled and is skipped.
            try {
                enabled = pm.getApplicationInfo(info.activityInfo.packageName, 0).enabled;
            } catch (Exception e) {
            }

            if (enabled) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(info.activityInfo.packageName);

                if (pm.resolveService(serviceIntent, 0) != null) {
                    packagesSupportingCustomTabs.add(info.activityInfo.packageName);
                }
            }
        }


        if (packagesSupportingCustomTabs.isEmpty()) {
            return null;
        } else {
            // Preference runs stable, beta, dev, then the last listed name; a package that
            // supports custom tabs but is not in this list yields null, just as an empty list
            // does.
            if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
                return "com.android.chrome";
            } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
                return "com.chrome.beta";
            } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
                return "com.chrome.dev";
            } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
                return "com.google.android.apps.chrome";
            }

            return null;
        }
    }
}
