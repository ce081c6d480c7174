/*
 * Covers the log pipeline from writing an entry to sharing it. LogManager is initialized, Logger3
 * writes an error and archiveLogs zips the logs. The archive is then either sent through
 * LogFilesSender as an ACTION_SEND intent, or opened from LoggingScreen's context menu into
 * LogObserveScreen. Each test checks that its own message reaches the zip or the viewer's file.
 * The teardown restores process-wide state, so one test does not see another's handler or files
 * folder.
 */
package com.lorsatec.android.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;

import com.ixlevan.android.LogObserveScreen;
import com.ixlevan.android.LoggingScreen;
import com.ixlevan.android.utils.FileUtils;

import com.lorsatec.android.logging.diagnostics.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LogCollectionTest {
    /**
     * Captured when the test instance is built, before any test code runs, so the teardown can put
     * it back.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        // Reinstates the default uncaught exception handler that was in place before the test.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The app keeps its files folder in a static field; the next test gets a new one.
        ReflectionHelpers.setStaticField(FileUtils.class, "cachedFilesDir", null);
    }

    @Test
    public void loggedEntriesAreArchivedAndSentByEmail() throws Exception {
        LogManager.initialize(LogManager.AppType.APPLICATION);
        Logger3.error("[RC]LogCollectionTest", "the sync failed");

        // Returns the path of the new zip. The second argument is passed as null.
        String zipPath = LogManager.archiveLogs(LogManager.LogTrigger.USER_INITIATED, null);

        assertNotNull(zipPath);
        // The archive must be one of the files FileHelper lists, compared by file name.
        assertTrue(Arrays.asList(FileHelper.listLogFiles()).contains(new File(zipPath).getName()));
        StringBuilder content = new StringBuilder();
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                // The \A delimiter makes the whole entry one token. An empty entry has no token
                // and adds nothing.
                try (InputStream in = zip.getInputStream(e.nextElement()); Scanner s = new Scanner(in, "UTF-8")) {
                    content.append(s.useDelimiter("\\A").hasNext() ? s.next() : "");
                }
            }
        }
        assertTrue(content.toString().contains("the sync failed"));

        Activity activity = Robolectric.setupActivity(Activity.class);
        new LogFilesSender(activity).sendFile(zipPath);
        // Idles the main looper so any work posted by sendFile runs before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment URI is matched only by its ending file name.
        assertTrue(attached.toString().endsWith(new File(zipPath).getName()));
    }

    @Test
    public void anArchivedLogOpensInTheViewerWithItsEntries() throws Exception {
        LogManager.initialize(LogManager.AppType.APPLICATION);
        Logger3.error("[RC]LogCollectionTest", "the call dropped");
        String zipPath = LogManager.archiveLogs(LogManager.LogTrigger.USER_INITIATED, null);
        // Row 0 is the current log; the archives follow in the order of listLogFiles.
        final int row = Arrays.asList(FileHelper.listLogFiles()).indexOf(new File(zipPath).getName()) + 1;

        LoggingScreen screen = Robolectric.setupActivity(LoggingScreen.class);
        // The anonymous RoboMenuItem supplies the context menu info that a long press on a list
        // row would carry.
        screen.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // row is used as both position and id. A name missing from the list would give
                // indexOf -1 and so row 0, the current log.
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
        Intent viewer = null;
        // Polls up to 100 times at 100 ms intervals, about ten seconds in total, for the viewer
        // activity to start.
        for (int i = 0; i < 100 && viewer == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            viewer = shadowOf(screen).getNextStartedActivity();
        }

        assertEquals(LogObserveScreen.class.getName(), viewer.getComponent().getClassName());
        // The logContent extra holds a file path, and that file must contain the logged message.
        try (Scanner s = new Scanner(new FileInputStream(viewer.getStringExtra("logContent")), "UTF-8")) {
            assertTrue(s.useDelimiter("\\A").hasNext() && s.next().contains("the call dropped"));
        }
    }
}
