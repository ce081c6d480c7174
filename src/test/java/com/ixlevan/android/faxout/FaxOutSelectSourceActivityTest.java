/*
 * Drives the screen where a fax's document source is picked, under Robolectric. Each test opens it
 * with the fax-out extra, taps a source row and checks what the screen starts for a result: the
 * documents chooser, a permission request or the gallery, or a cloud link screen. The helpers
 * open, tap and label are shared, and tap is also used by the fax tab tests. The cloud test needs
 * the account provider and the cloud manager set up before the screen opens. The nameless-photo
 * test needs a provider registered under the photo's authority before the gallery result is handed
 * back.
 */
package com.ixlevan.android.faxout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxCloudStorageLinkActivity;
import com.ixlevan.android.provider.RCMProvider;
import com.lorsatec.android.cloud.storage.CloudStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Adding a document to a fax: from the app's documents, the gallery or a cloud account. */
@RunWith(RobolectricTestRunner.class)
public class FaxOutSelectSourceActivityTest {
    /**
     * Robolectric's application for this test; strings, intents and permission grants all go
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the screen as the composer does, with the fax-out flag set; setup() runs create,
     * start, resume and makes it visible, so its rows are laid out before any tap.
     */
    private FaxOutSelectSourceActivity open() {
        Intent intent = new Intent(app, FaxOutSelectSourceActivity.class).putExtra("SELECT_DOCUMENT_FROM_FAX_OUT", true);
        return Robolectric.buildActivity(FaxOutSelectSourceActivity.class, intent).setup().get();
    }

    /** A user taps only what shows: the view is shown, with a size, before the tap. */
    static void tap(View view) {
        // Runs every task already queued on the main looper first, so layout and posted work are
        // done before the shown check.
        shadowOf(Looper.getMainLooper()).idle();
        LoginScreenTest.shown(view).performClick();
    }

    /** The label that a source row shows. */
    private static String label(FaxOutSelectSourceActivity screen, int row) {
        // Assumes each source row is a ViewGroup whose first child is its TextView caption; if the
        // layout changes that order, the casts throw.
        return ((TextView) ((ViewGroup) screen.findViewById(row)).getChildAt(0)).getText().toString();
    }

    @Test
    public void theAppsDocumentsOpenThePickerAndTheGalleryAsksForStorageFirst() {
        FaxOutSelectSourceActivity screen = open();
        assertEquals(app.getString(R.string.fax_out_documents), label(screen, R.id.fax_out_select_source_ixlevan_docurment));
        assertEquals(app.getString(R.string.photo), label(screen, R.id.fax_out_select_source_photos));
        // The app's documents row is tapped first, while no storage permission is granted; this
        // tap doesn't depend on it.
        tap(screen.findViewById(R.id.fax_out_select_source_ixlevan_docurment));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FaxOutChooseFilesActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getBooleanExtra("SELECT_DOCUMENT_FROM_FAX_OUT", false));
        // The chooser is started for a result with request code 1, and the fax-out flag is passed
        // on to it.
        assertEquals(1, picker.requestCode);

        // Without the storage read permission, the gallery tap requests the permission (request
        // code 2018) instead of starting the gallery.
        tap(screen.findViewById(R.id.fax_out_select_source_photos));
        assertEquals(2018, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Once the permission is granted in the shadow application, the same tap starts an
        // ACTION_PICK intent directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(screen.findViewById(R.id.fax_out_select_source_photos));
        assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void dropboxWithoutALinkedAccountStartsLinking() {
        // Registers the provider under its authority, so that content-resolver calls to that
        // authority reach it while the screen loads its cloud rows.
        Robolectric.setupContentProvider(RCMProvider.class, "com.ixlevan.android.provider.rcmprovider");
        // The manager is one instance for the whole process, so init runs only when it isn't
        // connected yet.
        if (!CloudStorageManager.getInstance().isConnected()) {
            CloudStorageManager.getInstance().init(app);
        }
        FaxOutSelectSourceActivity screen = open();
        assertEquals(app.getString(R.string.cloud_storage_dropbox_display_name), label(screen, R.id.fax_out_select_source_dropbox));
        assertEquals(app.getString(R.string.cloud_storage_box_display_name), label(screen, R.id.fax_out_select_source_box));
        tap(screen.findViewById(R.id.fax_out_select_source_dropbox));
        ShadowActivity.IntentForResult link = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DropboxCloudStorageLinkActivity.class.getName(), link.intent.getComponent().getClassName());
        // No account is linked in this fresh app, so the Dropbox tap starts the link screen, with
        // request code 2, rather than a file list.
        assertEquals(2, link.requestCode);
    }

    /** A photos app that gives no display name for the picked photo. */
    public static class NamelessPhotos extends ContentProvider {
        /**
         * Answers any query with one row whose only value is null; MatrixCursor.addRow throws
         * IllegalArgumentException if the projection has more or fewer than one column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {null});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Reports every uri as a JPEG image, whatever its path.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPhotoWithoutADisplayNameEndsTheImport() throws Exception {
        // Registered under the same authority as the uri handed back below, so queries for the
        // picked photo reach this provider.
        Robolectric.buildContentProvider(NamelessPhotos.class).create("com.google.android.apps.photos.contentprovider");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FaxOutSelectSourceActivity screen = open();
        tap(screen.findViewById(R.id.fax_out_select_source_photos));
        // Hands the gallery's result back as if the user picked photo.jpg there; the screen then
        // shows a dialog while it imports the photo.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/photo.jpg")));
        Dialog importing = ShadowDialog.getLatestDialog();
        assertTrue(importing.isShowing());
        // Polls at most 50 times, 100 ms each (about 5 s); the test passes only if the missing
        // display name ends the import and closes the dialog.
        for (int i = 0; i < 50 && importing.isShowing(); i++) {
            LoginScreenTest.idle(100);
        }
        assertFalse(importing.isShowing());
    }
}
