/*
 * Contract exposing a container ViewGroup and a way to remove the overlay.
 */
package com.ixlevan.android.tutorial;

import android.view.ViewGroup;

public interface TutorialOverlay {

    ViewGroup getContainerView();

    void removeOverlay();
}
