/*
 * Callback contract with four step actions: next, previous, skip and finish.
 */
package com.ixlevan.android.tutorial;

public interface TutorialCallbacks {

    void onNext();

    void onPrevious();

    void onSkip();

    void onFinish();
}
