package com.ixlevan.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.ixlevan.wtl.client.media.MediaSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * class for AECM echo cancellation
 * detect device vendor& model and set AECM
 * CPU Freq and core number
 */
public class DeviceAECMSettings
{
    final static String TAG = "DeviceAECMSettings ";

    final static String VENDOR_HTC = "HTC";
    final static String VENDOR_SAMSUNG = "samsung";

    private static int CPUCores = 0;
    private static int CPUHz = 0;

    /**
     * Fills the shared static CPU fields. isHighEndDevice and getECDeviceMode see 0 until an
     * instance has been built.
     */
    public DeviceAECMSettings()
    {
        setCPUInfo(getCPUHz(), getCPUCores());
    }

    /**
     * Maps the voice-call volume to a grade. Grades 1 to 4 apply only when volume adjustment is
     * enabled, and every other case returns 0.
     */
    public static int VolGrade_Builtin(Context context)
    {
        Integer VolGrade = Integer.valueOf(0);

        if (context == null)
        {
            Log.d(TAG, "context in DeviceAECMSetting volgrade is null. VolGrade="+VolGrade.toString());
            return VolGrade;
        }

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int VoiceVolNow = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int VoiceVolMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Integer percentage, truncated. For example, volume 2 of max 3 gives 66.
        int percent =  VoiceVolNow * 100 / VoiceVolMax;

        if (MediaSettings.isNeedAdjustVolume()) {
            // Thresholds are tested in order, so the first one at or above the percentage decides
            // the grade.
            if (percent<=MediaSettings.getAECMVolumeNone()) {
                VolGrade = Integer.valueOf(1);
            }
            else if (percent<=MediaSettings.getAECMVolumeLow()) {
                VolGrade = Integer.valueOf(2);
            }
            else if (percent<=MediaSettings.getAECMVolumeMid()) {
                VolGrade = Integer.valueOf(3);
            }
            else {
                VolGrade = Integer.valueOf(4);
            }
        }

        Log.d(TAG, "Current voice volume level=" + VoiceVolNow +" volume_max="+VoiceVolMax+ " Percentage="+ percent +"%" + " Volume grade=" + VolGrade.toString() + " Apply AECM Level="+VolGrade);
        return VolGrade;
    }

    /**
     * The manufacturer and model must both match, ignoring case.
     */
    public static boolean isNexus9()
    {
        if(GetVendorName().equalsIgnoreCase(VENDOR_HTC) && "Nexus 9".equalsIgnoreCase(GetModelName()))
            return true;
        else {
            return false;  //for default setting
        }
    }

    private static String GetVendorName()
    {
        String phoneMake = android.os.Build.MANUFACTURER;
        Log.d(TAG, "Vendor= "+phoneMake);
        return phoneMake;
    }

    private static String GetModelName()
    {
        String phoneModel = android.os.Build.MODEL;
        Log.d(TAG, "model= " + phoneModel);
        return phoneModel;
    }

    public static boolean isSMT211()
    {
        if(GetVendorName().equalsIgnoreCase(VENDOR_SAMSUNG) && "SM-T211".equalsIgnoreCase(GetModelName()))
            return true;
        else {
            return false;
        }
    }

    /**
     * These values line up with the grades returned by VolGrade_Builtin.
     */
    static final int ToSet_AECM_FALSE    = 0;
    static final int ToSet_AECM_NONE     = 1;
    static final int ToSet_AECM_Low      = 2;
    static final int ToSet_AECM_MID      = 3;
    static final int ToSet_AECM_HIGH     = 4;

    /**
     * Writes static fields, so the values are shared by all instances.
     */
    public void setCPUInfo(int freq, int core)
    {
        CPUHz = freq;
        CPUCores = core;
    }

    /**
     * Returns MHz. For example, a file value of 1500000 kHz gives 1500. Any read or parse failure
     * gives 0.
     */
    public int getCPUHz()
    {
        int freq = 0;
        int coreno = 0;
        try {
            coreno = getCPUFrequencyCurrent();
        } catch (Exception e) {
        }
        freq = coreno;
        return freq/1000;
    }

    /**
     * The core count is cached in a static field, where 0 means not read yet.
     */
    public int getCPUCores()
    {
        if (CPUCores != 0)
        {
            return CPUCores;
        }
        else {
            try {
                //Get directory containing CPU info
                File dir = new File("/sys/devices/system/cpu/");
                //Filter to only list the devices we care about
                File[] files = dir.listFiles(new CpuFilter());
                // listFiles returns null when the directory can't be listed, so that case falls
                // through to the catch and yields 1.
                Log.d(TAG, "CPU Count: "+files.length);
                //Return the number of cores (virtual CPU devices)
                CPUCores = files.length;
                return files.length;
            } catch(Exception e) {
                // On any failure, 1 core is cached and later calls do not retry.
                Log.d(TAG, "CPU Count: Failed.");
                e.printStackTrace();
                // Default to return 1 core
                CPUCores = 1;
                return 1;
            }
        }
    }

    //Private Class to display only CPU devices in the directory listing
    private class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            //Check if filename is "cpu", followed by a single digit number
            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                // Only names cpu0 to cpu9 match, so at most 10 cores are counted.
                return true;
            }
            return false;
        }
    }

    /**
     * Reads a system file as a number.
     *
     * @param path
     *            The path of the file
     * @return The number stored in the file.
     * @throws Exception
     */
    private int readSystemFileAsInt(final String path) throws Exception {

        Process process = null;
        try {
            // Reads the file by running cat and taking its output.
            process = new ProcessBuilder("/system/bin/cat", path).start();
            InputStream is = process.getInputStream();
            try {
                String text = readFully(is);
                return Integer.parseInt(text);
            } finally {
                is.close();
            }
        }
        catch (Exception e) {
            // Any failure, including non-numeric text, is rethrown wrapped in a plain Exception.
            throw new Exception(e);
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Obtains the maximum frequency of CPU0.
     *
     * @return The maximum frequency of CPU0 (in kHz).
     * @throws Exception
     */
    public int getCPUFrequencyCurrent() throws Exception
    {
        // Despite the method name, this reads cpu0's maximum frequency in kHz rather than its
        // current one.
        return readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    /**
     * Reads all text from an input stream.
     *
     * @param is
     *            The input stream.
     * @return The text from the stream.
     * @throws java.io.IOException
     */
    public static final String readFully(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        Scanner sc = new Scanner(is);
        while (sc.hasNextLine()) {
            // Lines are joined with no separator, so a trailing newline does not reach parseInt.
            sb.append(sc.nextLine());
        }
        return sb.toString();
    }

    public boolean isHighEndDevice()
    {
        // Devices below Lollipop are never counted as high-end, whatever their CPU.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        // CPUHz is in MHz, so 1500 means 1.5 GHz. A device with 2 cores at 1500 MHz qualifies, and
        // 4 or more cores qualify at any speed.
        if (CPUCores >= 4)
            return true;
        else if (CPUCores >= 2 && CPUHz >= 1500)
            return true;
        else
            return false;
    }

    /**
     * Returns 3, 2 or 1. For example, 8 cores give 3, 4 cores at 1000 MHz give 2, 2 cores at 1400
     * MHz give 2, and anything else gives 1.
     */
    public int getECDeviceMode()
    {
        // Pick the echo cancellation mode from the CPU core count and frequency
        if (CPUCores >= 8)
        {
            Log.d(TAG, "set ECDeviceMode with Cores = " + CPUCores + " Hz=" + CPUHz);
            return 3;
        }

        else if (CPUCores >= 4 && CPUHz >= 1000)
        {
            Log.d(TAG, "set ECDeviceMode with Cores = " + CPUCores + " Hz=" + CPUHz);
            return 2;
        }

        else if (CPUCores >= 2 && CPUHz >= 1400)
        {
            Log.d(TAG, "set ECDeviceMode with Cores = " + CPUCores + " Hz=" + CPUHz);
            return 2;
        }

        Log.d(TAG, "set ECDeviceMode with Cores = " + CPUCores + " Hz=" + CPUHz);

        return 1;
    }

}
