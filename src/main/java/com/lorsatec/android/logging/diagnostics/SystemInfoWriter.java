package com.lorsatec.android.logging.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixlevan.android.IxleVanApp;

import java.io.BufferedWriter;
import java.io.InputStream;

public class SystemInfoWriter {

/**
 * Writes CPU info details, if any
 * 
 * @param writer
 */
    public static void writeCpuInfo(BufferedWriter writer) {
        if (writer == null)
            return;

        InputStream is = null;
        Process process = null;
        
        String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
        ProcessBuilder pb = new ProcessBuilder(args);            

        try {
            process = pb.start();
            is = process.getInputStream();
            byte[] data = new byte[1024];
            String output = "";
            int count;
          
            writer.newLine();
            while ((count = is.read(data)) != -1){
                output = new String(data, 0, count);
                writer.write(output.replaceAll(Character.toString('\u0000'), ""));
            }
            writer.newLine();
            
        } catch (Throwable e) {
            //do nothing
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Throwable e) {
                //do nothing
            }
        }             
 }

    
    /**
     * Writes system payload data
     * @param writer
     * @param context
     */
    public static void writeSystemInfo(BufferedWriter writer, Context context) {
        try {
            if (writer == null) {
                return;
            }
            
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            boolean isOldDevice = sdkVersion < 5;
            if (isOldDevice) {
                writer.newLine();
                writer.write("Android version 1.5 or lower device  " + Build.VERSION.RELEASE + "("
                    + Build.VERSION.INCREMENTAL + ") SDK " + sdkVersion);
                writer.newLine();
            } else {
                writer.write(SystemInfoCollector.getDeviceInfo());
            }
    
            // CPU info
            writer.newLine();
            writer.write("#CPU info:");
            writeCpuInfo(writer);
            Context appContext = IxleVanApp.getAppContext();
    
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // network
                    writer.newLine();
                    writer.write("#Network info:");
                    writer.newLine();
    
                    NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifiInfo != null) {
                        writer.write(wifiInfo.toString());
                        writer.newLine();
                    }
    
                    NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (mobileNetworkInfo != null) {
                        writer.write(mobileNetworkInfo.toString());
                        writer.newLine();
                    }
                }
    
                if (!isOldDevice) {
                    // features
                    String features = SystemInfoCollector.getSystemFeatures(appContext);
                    if (features != null) {
                        writer.newLine();
                        writer.write("#Features :\n");
                        writer.write(features);
                        writer.newLine();
                    }
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            //do nothing
        }
    }
}
