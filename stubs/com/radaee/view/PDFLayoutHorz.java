// Stand-in for RadaeePDF's horizontal page layout: pages side by side.
package com.radaee.view;

import android.content.Context;

public class PDFLayoutHorz extends PDFLayout {
    public PDFLayoutHorz(Context context) {
        super(context, true);
    }
}
