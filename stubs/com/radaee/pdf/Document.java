// Stand-in for RadaeePDF's Document: a PDF opened through Android's own PdfRenderer. OpenStream
// answers 0 when the document is open; -10 while the library's licence is not activated (see
// Global), -3 when the file can't be read as a PDF.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.radaee.pdf.utils.PDFFileStream;

import java.io.IOException;

public class Document {
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;

    public int OpenStream(PDFFileStream stream, String password) {
        if (!Global.activated) {
            return -10;
        }
        try {
            descriptor = ParcelFileDescriptor.open(stream.getFile(), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            return 0;
        } catch (IOException | RuntimeException e) {
            Close();
            return -3;
        }
    }

    public int GetPageCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    /** Page size in points. */
    public synchronized float GetPageWidth(int pageno) {
        try (PdfRenderer.Page page = renderer.openPage(pageno)) {
            return page.getWidth();
        }
    }

    public synchronized float GetPageHeight(int pageno) {
        try (PdfRenderer.Page page = renderer.openPage(pageno)) {
            return page.getHeight();
        }
    }

    /** Draws the whole page into the bitmap, scaled to its size. */
    public synchronized void RenderPage(int pageno, Bitmap bitmap) {
        bitmap.eraseColor(Color.WHITE);
        try (PdfRenderer.Page page = renderer.openPage(pageno)) {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
    }

    public void Close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
    }
}
