/*
 * Holds one link found in a text view: its text, target URL, an int type, and start and end
 * positions, plus lists of rectangles and offsets. Equality and hashing use only the type, text
 * and URL, so two links with the same content at different positions compare equal and share a
 * hash.
 */
package com.ixlevan.android.utils.ui.widget;

import android.graphics.RectF;

import java.util.ArrayList;

public class TextViewLinkInfo {

    private String linkText = null;
    private String linkUrl = null;
    private int linkType = 0;
    private ArrayList<RectF> rects = new ArrayList<RectF>();
    private ArrayList<Integer> offsets = new ArrayList<Integer>();
    /**
     * Start and end stay at -1 after the no-argument constructor; only the five-argument
     * constructor sets them.
     */
    private int start = -1;
    private int end = -1;

    public TextViewLinkInfo() {
        super();
    }

    public TextViewLinkInfo(String linkText, String linkUrl, int linkType, int start, int end) {
        super();
        this.linkText = linkText;
        this.linkUrl = linkUrl;
        this.linkType = linkType;
        this.start = start;
        this.end = end;
    }

    public String getLinkText() {
        return this.linkText;
    }

    public String getLinkUrl() {
        return this.linkUrl;
    }

    public int getLinkType() {
        return this.linkType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.linkType;
        // A null text or URL adds 0, which matches stringsEqual treating two nulls as equal, so
        // equal objects always hash alike.
        result = prime * result + ((this.linkText != null) ? this.linkText.hashCode() : 0);
        result = prime * result + ((this.linkUrl != null) ? this.linkUrl.hashCode() : 0);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TextViewLinkInfo) {
            TextViewLinkInfo info = (TextViewLinkInfo) obj;
            return info.getLinkType() == this.linkType && stringsEqual(info.getLinkText(), this.linkText)
                    && stringsEqual(info.getLinkUrl(), this.linkUrl);
        }
        return false;
    }

    private boolean stringsEqual(String s1, String s2) {
        return (s1 == null) ? s2 == null : s1.equals(s2);
    }
}
