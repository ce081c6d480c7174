// Stand-in for Fresco's BaseControllerListener: a ControllerListener that does nothing.
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

public class BaseControllerListener<INFO> implements ControllerListener<INFO> {
    @Override
    public void onFinalImageSet(String id, INFO imageInfo, Animatable animatable) { }

    @Override
    public void onFailure(String id, Throwable throwable) { }
}
