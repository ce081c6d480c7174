/*
 * Mutable state for one fax being composed: recipients, attached documents, cover page text,
 * resolution, and validity and sending flags.
 */
package com.ixlevan.android.faxout;

import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import java.util.ArrayList;

public class FaxDraft {
    public ArrayList<ExpandableEditTextContact> contacts;//to list
    public ArrayList<FaxOutDocumentInfo> documents;
    public String coverPageText;
    public boolean isValid;
    public int resolution;
    public boolean isSendInProgress;
}
