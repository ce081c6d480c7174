/*
 * Callback for layout changes; TutorialBase forwards it so TipManager rechecks the current tip's
 * target view.
 */
package com.ixlevan.android.tutorial;

public interface LayoutListener {
    public void onLayoutChanged();
}
