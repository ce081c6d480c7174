package com.ixlevan.android.tutorial;

/**
 * Used in conjunction with TutorialClickListener or GroupClickListener this is the interface
 * an activity would implement in order to receive hotspot tap notifications
 */
public interface HotspotListener {
    /**
     * Called when a tappable hotspot is touched
     * @param id the resource entry name of the hotspot touched
     */
    public void onHotspotTap(String id);
}
