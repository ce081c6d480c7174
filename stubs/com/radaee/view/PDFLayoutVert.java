// Stand-in for RadaeePDF's vertical page layout: pages one below the other.
package com.radaee.view;

import android.content.Context;

public class PDFLayoutVert extends PDFLayout {
    public PDFLayoutVert(Context context) {
        super(context, false);
    }
}
