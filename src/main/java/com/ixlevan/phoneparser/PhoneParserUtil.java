package com.ixlevan.phoneparser;

import android.content.Context;

import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Keeps the downloaded phone-data XML: the download goes to a temporary file, which replaces the
 * current one once it is complete; the data's version is read from its PhoneData element.
 */
public final class PhoneParserUtil {
    private static final String PHONE_DATA = "phone_data.xml";
    private static final String PHONE_DATA_TEMP = "phone_data.xml.tmp";

    private static String currentVersion;

    private PhoneParserUtil() {
    }

    /** Reads the version of the phone data present at start. */
    public static synchronized void initData(Context context) {
        currentVersion = readVersion(new File(context.getFilesDir(), PHONE_DATA));
    }

    public static File getPhoneDataTempPath(Context context) {
        return new File(context.getFilesDir(), PHONE_DATA_TEMP);
    }

    public static synchronized String getCurrentVersion(Context context) {
        if (currentVersion == null) {
            currentVersion = readVersion(new File(context.getFilesDir(), PHONE_DATA));
        }
        return currentVersion;
    }

    /** Takes the downloaded file as the current phone data if it is readable phone data. */
    public static synchronized void onDownloadSuccess(Context context) {
        File temp = getPhoneDataTempPath(context);
        String version = readVersion(temp);
        if (version == null) {
            temp.delete();
            return;
        }
        File data = new File(context.getFilesDir(), PHONE_DATA);
        if (data.exists()) {
            data.delete();
        }
        if (temp.renameTo(data)) {
            currentVersion = version;
        }
    }

    private static String readVersion(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            PhoneParserXMLHandler handler = new PhoneParserXMLHandler();
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(in), handler);
            return handler.getVersion();
        } catch (Exception e) {
            return null;
        }
    }
}
