package com.ixlevan.android.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import android.support.v4.content.FileProvider;

import com.ixlevan.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Previewing a fax document: the renderer's licence can't be activated here, so the viewer opens
 * no page and offers its "cannot open" alert, whose OK closes the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFPreviewActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDocumentTheRendererCannotOpenShowsTheErrorAndClosesOnOk() throws IOException {
        // FileProvider caches its roots per authority for the process; each test's app has new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        File pdf = new File(context.getFilesDir(), "offer.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }
        Intent intent = new Intent(context, PDFPreviewActivity.class)
                .putExtra("filePath", pdf.getPath())
                .putExtra("originalFilePath", pdf.getPath())
                .putExtra("fileExtension", "pdf")
                .putExtra("filePosition", 0);
        PDFPreviewActivity screen = Robolectric.buildActivity(PDFPreviewActivity.class, intent).setup().get();

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.fax_preview_error_alert_message),
                shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(screen.isFinishing());
    }
}
