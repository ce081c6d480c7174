package com.lorsatec.android.utils;

/**
 * The dialog helpers under the name some callers use; they are those of DialogHelper.
 */
public class DialogUtils extends DialogHelper {
}
