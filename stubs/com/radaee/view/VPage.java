// Stand-in for RadaeePDF's VPage: one page as the page view lays it out, in view pixels.
package com.radaee.view;

public class VPage {
    final int pageno;
    int x;
    int y;
    int width;
    int height;

    VPage(int pageno) {
        this.pageno = pageno;
    }

    public int GetPageNo() {
        return pageno;
    }
}
