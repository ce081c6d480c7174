/*
 * Gathers generated styleable attribute arrays under fixed field names, so widget code can pass
 * them when obtaining styled attributes and read each value by its index in the array. Every field
 * refers to the array on its right, not to a copy.
 */
package com.ixlevan.android;

/**
 * Styleable attribute arrays of the custom widgets, read by index (see res/values/attrs_start.xml).
 */
public final class ResourceIds {

    public static final class Styleable {
        public static final int[] WordsButton = R.styleable.WordsButton;
        public static final int[] VariableTuple = R.styleable.VariableTuple;
        public static final int[] ImageViewSource = R.styleable.ImageViewSource;
    }

    public static final class StyleableIds {
        public static final int[] attrGroup20 = R.styleable.BadgeFAB;
        public static final int[] attrGroup64 = R.styleable.MessagesBarControl;
        public static final int[] attrGroup70 = R.styleable.RefreshList;
        public static final int[] activeCallKeyPadViewAttrs = R.styleable.ActiveCallKeyPadView;
        public static final int[] roundButtonWithText = R.styleable.RoundButtonWithText;
        public static final int[] clickableTextViewAttrs = R.styleable.ClickableTextView;
    }

    /**
     * Private, so the holder is never instantiated; only its nested static fields are read.
     */
    private ResourceIds() {
    }
}
