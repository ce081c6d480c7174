package com.ixlevan.android;

/**
 * One section of the main screen (a tab of the bottom menu or a row of More).
 */
public class AppSection {
    private final IxleVanMain.MenuTab tab;
    private final int titleResId;
    private final int iconResId;
    private final boolean divider;

    public AppSection(IxleVanMain.MenuTab tab, int titleResId, int iconResId, boolean divider) {
        this.tab = tab;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.divider = divider;
    }

    public int getTabId() {
        return tab.ordinal();
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public boolean hasDivider() {
        return divider;
    }

    /** The MenuTab's name, the key of ModuleSorter's ranks. */
    public String getName() {
        return tab.toString();
    }
}
