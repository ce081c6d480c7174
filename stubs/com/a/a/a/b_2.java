// Stand-in for the CWAC power-manager helper under its obfuscated name (com.a.a.a.b_2): a(Context)
// finds which installed packages offer a vendor battery or autostart manager screen, by asking
// the PackageManager for each known screen.
package com.a.a.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;

public class b_2 {
    private static final String[][] SCREENS = {
        {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
        {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
        {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
        {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
        {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
        {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
        {"com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
    };

    public static HashMap<PackageInfo, ArrayList<a_2>> a(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        HashMap<String, PackageInfo> packages = new HashMap<>();
        HashMap<PackageInfo, ArrayList<a_2>> result = new HashMap<>();
        for (String[] screen : SCREENS) {
            Intent intent = new Intent().setComponent(new ComponentName(screen[0], screen[1]));
            if (packageManager.resolveActivity(intent, 0) == null) {
                continue;
            }
            PackageInfo info = packages.get(screen[0]);
            if (info == null) {
                info = packageManager.getPackageInfo(screen[0], 0);
                packages.put(screen[0], info);
                result.put(info, new ArrayList<a_2>());
            }
            result.get(info).add(new a_2(intent));
        }
        return result;
    }
}
