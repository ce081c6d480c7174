/*
 * Empty marker interface with no methods; implementers are tagged by type only.
 */
package com.ixlevan.android.tutorial;

public interface TutorialView {
}
