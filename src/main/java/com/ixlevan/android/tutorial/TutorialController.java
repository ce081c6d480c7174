/*
 * Contract to show, hide or dismiss an item, and report whether it is showing.
 */
package com.ixlevan.android.tutorial;

public interface TutorialController {
    void show();

    boolean isShowing();

    void hide();

    void dismiss();
}
