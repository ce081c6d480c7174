// Stand-in for RadaeePDF's PDFViewer: the page view (the app's PDFLayoutView) with the events
// that PDFPreviewActivity takes.
package com.radaee.pdf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

public class PDFViewer extends PDFLayoutView {
    public interface IPDFViewerEvents {
        void onPageChanged(int pageno, int pagesCount);

        void onScrollStarted();

        void onSingleTap(MotionEvent e);

        void onDisplayed();
    }

    public PDFViewer(Context context) {
        super(context);
    }

    public PDFViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void open(Document doc, final IPDFViewerEvents events) {
        PDFOpen(doc, new PDFLayoutView.IPDFViewerEvents() {
            @Override
            public void onPageChanged(int pageno, int pagesCount) {
                events.onPageChanged(pageno, pagesCount);
            }

            @Override
            public void onSingleTap(MotionEvent e) {
                events.onSingleTap(e);
            }

            @Override
            public void onLongPressed(int pageno, float x, float y) {
            }

            @Override
            public void onScrollStarted() {
                events.onScrollStarted();
            }
        }, 0);
        events.onDisplayed();
    }

    public void close() {
        PDFClose();
    }
}
