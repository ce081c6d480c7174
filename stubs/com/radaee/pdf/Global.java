// Stand-in for the RadaeePDF library's Global (a commercial PDF renderer, not served): the viewer
// settings the app reads, and the licence activation. The licence stays in force: this stand-in
// can check no key, so Init activates nothing and returns false, and an inactive library opens no
// document (Document.OpenStream).
package com.radaee.pdf;

import android.app.Activity;

public class Global {
    /** Background of the page view. */
    public static int readerViewBgColor = 0xFFCCCCCC;
    /** Layout of the page view: 0 vertical, 1 horizontal, 3, 4, 6 dual pages. */
    public static int def_view = 0;
    /** Whether pages run right to left. */
    public static boolean rtol = false;

    static boolean activated = false;

    public static boolean Init(Activity activity, int licenseType, String companyName, String mail, String serial) {
        activated = false;
        return false;
    }

    /** Removes the library's temporary files; this stand-in makes none. */
    public static void RemoveTmp() {
    }

    public static float sqrtf(float value) {
        return (float) Math.sqrt(value);
    }
}
