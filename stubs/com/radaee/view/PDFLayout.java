// Stand-in for RadaeePDF's PDFLayout (the page layout behind the page view): lays the document's
// pages out in one column (or one row), fitted to the view's width (or height) times the zoom,
// scrolls and flings over them, draws the pages that show (rendered by Document) and tells its
// listener when the page at the view's centre changes.
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.widget.Scroller;

import com.radaee.pdf.Document;

public class PDFLayout {
    public interface LayoutListener {
        void OnPageChanged(int pageno);

        void OnPageDisplayed(Canvas canvas, VPage vpage);

        void OnPageRendered(int pageno);

        void OnCacheRendered(int pageno);

        void OnFound(boolean found);

        void OnTimer();
    }

    /** A point of a page, in page points from its top left corner. */
    public class PDFPos {
        public int pageno;
        public float x;
        public float y;
    }

    private static final int GAP = 8;

    private final boolean horizontal;
    private final Scroller scroller;
    private final SparseArray<Bitmap> bitmaps = new SparseArray<>();
    private Document doc;
    private LayoutListener listener;
    private VPage[] pages = new VPage[0];
    private float[] pageWidths = new float[0];
    private float[] pageHeights = new float[0];
    private Bitmap.Config format = Bitmap.Config.ARGB_8888;
    private int width;
    private int height;
    private int totalWidth;
    private int totalHeight;
    private float scale = 1;
    private float zoom = 1;
    private int x;
    private int y;
    private int currentPage = -1;

    protected PDFLayout(Context context, boolean horizontal) {
        this.horizontal = horizontal;
        this.scroller = new Scroller(context);
    }

    public void vOpen(Document doc, LayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        int count = doc.GetPageCount();
        pages = new VPage[count];
        pageWidths = new float[count];
        pageHeights = new float[count];
        for (int i = 0; i < count; i++) {
            pages[i] = new VPage(i);
            pageWidths[i] = doc.GetPageWidth(i);
            pageHeights[i] = doc.GetPageHeight(i);
        }
        layout();
    }

    public void vClose() {
        clearBitmaps();
        doc = null;
        pages = new VPage[0];
    }

    public void vSetBmpFormat(Bitmap.Config format) {
        this.format = format;
        clearBitmaps();
    }

    public void vResize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    private void layout() {
        if (width <= 0 || height <= 0 || pages.length == 0) {
            return;
        }
        float largest = 0;
        for (int i = 0; i < pages.length; i++) {
            largest = Math.max(largest, horizontal ? pageHeights[i] : pageWidths[i]);
        }
        scale = (horizontal ? height - 2 * GAP : width - 2 * GAP) / largest * zoom;
        int at = GAP;
        for (int i = 0; i < pages.length; i++) {
            VPage page = pages[i];
            page.width = (int) (pageWidths[i] * scale);
            page.height = (int) (pageHeights[i] * scale);
            page.x = horizontal ? at : GAP;
            page.y = horizontal ? GAP : at;
            at += (horizontal ? page.width : page.height) + GAP;
        }
        totalWidth = horizontal ? at : (int) (largest / zoom * scale) + 2 * GAP;
        totalHeight = horizontal ? (int) (largest / zoom * scale) + 2 * GAP : at;
        clearBitmaps();
        vSetX(x);
        vSetY(y);
    }

    private void clearBitmaps() {
        for (int i = 0; i < bitmaps.size(); i++) {
            bitmaps.valueAt(i).recycle();
        }
        bitmaps.clear();
    }

    public void vDraw(Canvas canvas, boolean zooming) {
        if (doc == null) {
            return;
        }
        for (VPage page : pages) {
            boolean shows = page.x - x < width && page.x + page.width - x > 0
                    && page.y - y < height && page.y + page.height - y > 0;
            if (!shows) {
                Bitmap stale = bitmaps.get(page.pageno);
                if (stale != null) {
                    stale.recycle();
                    bitmaps.remove(page.pageno);
                }
                continue;
            }
            Bitmap bitmap = bitmaps.get(page.pageno);
            if (bitmap == null && page.width > 0 && page.height > 0) {
                bitmap = Bitmap.createBitmap(page.width, page.height, format);
                doc.RenderPage(page.pageno, bitmap);
                bitmaps.put(page.pageno, bitmap);
                listener.OnPageRendered(page.pageno);
            }
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, page.x - x, page.y - y, null);
            }
            listener.OnPageDisplayed(canvas, page);
        }
        int centre = vGetPos(width / 2, height / 2).pageno;
        if (centre != currentPage) {
            currentPage = centre;
            listener.OnPageChanged(centre);
        }
    }

    public PDFPos vGetPos(int vx, int vy) {
        PDFPos pos = new PDFPos();
        int dx = x + vx;
        int dy = y + vy;
        for (VPage page : pages) {
            pos.pageno = page.pageno;
            if (horizontal ? dx < page.x + page.width + GAP : dy < page.y + page.height + GAP) {
                break;
            }
        }
        if (pages.length > 0) {
            VPage page = pages[pos.pageno];
            pos.x = (dx - page.x) / scale;
            pos.y = (dy - page.y) / scale;
        }
        return pos;
    }

    public void vSetPos(int vx, int vy, PDFPos pos) {
        if (pos == null || pos.pageno < 0 || pos.pageno >= pages.length) {
            return;
        }
        VPage page = pages[pos.pageno];
        vSetX((int) (page.x + pos.x * scale) - vx);
        vSetY((int) (page.y + pos.y * scale) - vy);
    }

    public void vZoomStart() {
    }

    public void vZoomSet(int vx, int vy, PDFPos pos, float zoom) {
        this.zoom = Math.max(1, Math.min(zoom, 5));
        layout();
        vSetPos(vx, vy, pos);
    }

    public void vZoomConfirmed() {
        clearBitmaps();
    }

    public boolean vZoomEnd() {
        return true;
    }

    public float vGetZoom() {
        return zoom;
    }

    public int vGetWidth() {
        return width;
    }

    public int vGetHeight() {
        return height;
    }

    public int vGetX() {
        return x;
    }

    public int vGetY() {
        return y;
    }

    public int vGetTHeight() {
        return totalHeight;
    }

    public void vSetX(int x) {
        this.x = Math.max(0, Math.min(x, totalWidth - width));
    }

    public void vSetY(int y) {
        this.y = Math.max(0, Math.min(y, totalHeight - height));
    }

    public void vMoveEnd() {
    }

    public void vScrollAbort() {
        scroller.forceFinished(true);
    }

    public boolean vFling(int holdX, int holdY, float dx, float dy, float velocityX, float velocityY) {
        scroller.fling(x, y, (int) -velocityX, (int) -velocityY, 0, Math.max(0, totalWidth - width),
                0, Math.max(0, totalHeight - height));
        return true;
    }

    public boolean vScrollCompute() {
        if (!scroller.computeScrollOffset()) {
            return false;
        }
        vSetX(scroller.getCurrX());
        vSetY(scroller.getCurrY());
        return true;
    }
}
