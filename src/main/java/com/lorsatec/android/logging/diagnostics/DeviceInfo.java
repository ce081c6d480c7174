/*
 * Collects storage and memory figures as text for a diagnostic log. The storage getters read
 * StatFs for the data directory, and for external storage when it is mounted, multiply block count
 * by block size and pass the bytes to formatBytes. writeMemoryInfo writes those four values and
 * then the getMemoryDetails text to a writer supplied by the caller, which it neither flushes nor
 * closes. getMemoryDetails reaches ActivityManager through IxleVanApp's context.
 */
package com.lorsatec.android.logging.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.ixlevan.android.IxleVanApp;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeviceInfo {
    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * For example, 1,000,000 free blocks of 4096 bytes is 4,096,000,000 bytes, which formatBytes
     * shows as "3,906MB".
     */
    public static String getAvailableInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return formatBytes(availableBlocks * blockSize);

    }

    public static String getTotalInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long blocks = stat.getBlockCountLong();
        return formatBytes(blocks * blockSize);

    }

    /**
     * When external storage is not mounted, the result is a message rather than a size, and no
     * StatFs is built.
     */
    public static String getAvailableExternalStorage() {
        String rst = "External storage cannot access.";
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            rst = formatBytes(availableBlocks * blockSize);
        }
        return rst;
    }

    public static String getTotalExternalStorage() {
        String rst = "External storage cannot access.";
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long blocks = stat.getBlockCountLong();
            rst = formatBytes(blocks * blockSize);
        }
        return rst;
    }


    /**
     * A null writer writes nothing. Runtime exceptions reach the caller, while checked ones, such
     * as an IOException from the writer, are dropped and end the section early.
     */
    public static void writeMemoryInfo(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.newLine();
                writer.write("#Memory info:");
                writer.newLine();
                writer.write("Total internal storage: " + getTotalInternalStorage());
                writer.newLine();
                writer.write("Available internal storage: " + getAvailableInternalStorage());
                writer.newLine();
                writer.write("Total external storage: " + getTotalExternalStorage());
                writer.newLine();
                writer.write("Available external storage: " + getAvailableExternalStorage());
                writer.newLine();
                writer.write(getMemoryDetails());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Everything after the service lookup sits in one try that catches every Throwable, so a
     * failure partway returns the text appended so far, which may be empty.
     */
    public static String getMemoryDetails() {
        StringBuilder sb = new StringBuilder();


        ActivityManager am = (ActivityManager)
                IxleVanApp.getAppContext().getSystemService(
                        Context.ACTIVITY_SERVICE);

        try {
            // the heap limitation by default
            sb.append("The heap limitation by default : " + am.getMemoryClass());

            // the large heap we can use
            int largeMemory = am.getLargeMemoryClass();
            sb.append("\n");
            sb.append("The large heap we can use : " + largeMemory);

            // the available memory status
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            sb.append("\n");
            sb.append("The available memory info: " + formatBytes(mi.availMem) + " total memory " + formatBytes(mi.totalMem) + " is low memory " + mi.lowMemory);

            //The memory used by this app
            // Get a list of running apps
            List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();

            // The TreeMap orders the report by ascending pid. getRunningAppProcesses may return
            // null, which throws in this loop and ends the report at this point.
            Map<Integer, String> pidMap = new TreeMap<Integer, String>();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningApps) {
                pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
            }

            Collection<Integer> keys = pidMap.keySet();

            // Each pid is queried on its own in a one-element array, so the inner loop runs once
            // per returned entry for that pid.
            for (int key : keys) {
                int pids[] = new int[1];
                pids[0] = key;

                Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(pids);
                for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                    sb.append("\n");
                    sb.append(String.format("** MEMINFO in pid %d [%s] **\n",
                            pids[0], pidMap.get(pids[0])));
                    sb.append("\n");
                    // Debug.MemoryInfo totals are in kilobytes; integer division by 1024
                    // truncates, so 1,536 KB prints as 1MB.
                    sb.append("PidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() / 1024 + "MB");
                    sb.append("\n");
                    sb.append("PidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() / 1024 + "MB");
                    sb.append("\n");
                    sb.append("PidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() / 1024 + "MB");
                    sb.append("\n");
                    // The three totals are added before the division, for example 10,240 + 20,480
                    // + 5,120 KB = 35,840 KB, printed as 35MB.
                    int pss = pidMemoryInfo.getTotalSharedDirty();
                    pss += pidMemoryInfo.getTotalPss();
                    pss += pidMemoryInfo.getTotalPrivateDirty();

                    sb.append("The memory that used by this app : " + pss / 1024 + "MB");
                    sb.append("\n");
                }
            }
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        return sb.toString();
    }

    /**
     * Divides by 1024 at most twice, so the units stop at MB. Below 1024 the number has no unit,
     * from 1024 up to 1,048,575 it is whole KB, and anything larger is whole MB, always truncated.
     */
    public static String formatBytes(long bytes) {
        long num = bytes;
        String rst = null;
        if (num >= 1024) {
            rst = "KB";
            num /= 1024;
            if (num >= 1024) {
                rst = "MB";
                num /= 1024;
            }
        }
        StringBuilder result = new StringBuilder(Long.toString(num));
        // Commas are inserted from the right every three digits: for "1234567" the insert points
        // are 4 and then 1, giving "1,234,567".
        for (int i = result.length() - 3; i > 0; i -= 3)
            result.insert(i, ',');
        if (rst != null) {
            result.append(rst);
        }

        return result.toString();
    }

}
