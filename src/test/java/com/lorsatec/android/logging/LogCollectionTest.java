package com.lorsatec.android.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorsatec.android.logging.diagnostics.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LogCollectionTest {
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void loggedEntriesAreArchivedAndSentByEmail() throws Exception {
        LogManager.initialize(LogManager.AppType.APPLICATION);
        Logger3.error("[RC]LogCollectionTest", "the sync failed");

        String zipPath = LogManager.archiveLogs(LogManager.LogTrigger.USER_INITIATED, null);

        assertNotNull(zipPath);
        assertTrue(Arrays.asList(FileHelper.listLogFiles()).contains(new File(zipPath).getName()));
        StringBuilder content = new StringBuilder();
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                try (InputStream in = zip.getInputStream(e.nextElement()); Scanner s = new Scanner(in, "UTF-8")) {
                    content.append(s.useDelimiter("\\A").hasNext() ? s.next() : "");
                }
            }
        }
        assertTrue(content.toString().contains("the sync failed"));

        Activity activity = Robolectric.setupActivity(Activity.class);
        new LogFilesSender(activity).sendFile(zipPath);
        shadowOf(Looper.getMainLooper()).idle();

        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attached.toString().endsWith(new File(zipPath).getName()));
    }
}
