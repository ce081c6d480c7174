// Stand-in for RadaeePDF's dual-page layout. This plain stand-in shows one page a row, as the
// vertical layout does; the pairing settings are taken and not used.
package com.radaee.view;

import android.content.Context;

public class PDFLayoutDual extends PDFLayout {
    public PDFLayoutDual(Context context) {
        super(context, false);
    }

    public void vSetLayoutPara(boolean[] verticalDual, boolean[] horizontalDual, boolean rtol, boolean firstPageSingle) {
    }
}
