package com.ixlevan.android.faxout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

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

/** Adding a document to a fax: from the app's documents, the gallery or a cloud account. */
@RunWith(RobolectricTestRunner.class)
public class FaxOutSelectSourceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private FaxOutSelectSourceActivity open() {
        Intent intent = new Intent(app, FaxOutSelectSourceActivity.class).putExtra("SELECT_DOCUMENT_FROM_FAX_OUT", true);
        return Robolectric.buildActivity(FaxOutSelectSourceActivity.class, intent).setup().get();
    }

    @Test
    public void theAppsDocumentsOpenThePickerAndTheGalleryAsksForStorageFirst() {
        FaxOutSelectSourceActivity screen = open();
        screen.findViewById(R.id.fax_out_select_source_ixlevan_docurment).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FaxOutChooseFilesActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getBooleanExtra("SELECT_DOCUMENT_FROM_FAX_OUT", false));
        assertEquals(1, picker.requestCode);

        screen.findViewById(R.id.fax_out_select_source_photos).performClick();
        assertEquals(2018, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.fax_out_select_source_photos).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void dropboxWithoutALinkedAccountStartsLinking() {
        Robolectric.setupContentProvider(RCMProvider.class, "com.ixlevan.android.provider.rcmprovider");
        if (!CloudStorageManager.getInstance().isConnected()) {
            CloudStorageManager.getInstance().init(app);
        }
        FaxOutSelectSourceActivity screen = open();
        screen.findViewById(R.id.fax_out_select_source_dropbox).performClick();
        ShadowActivity.IntentForResult link = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DropboxCloudStorageLinkActivity.class.getName(), link.intent.getComponent().getClassName());
        assertEquals(2, link.requestCode);
    }
}
