/*
 * Base for image loaders. Subclasses implement load and deliver their result through
 * ResultCallback. This class keeps change listeners in insertion order, and notifyChanged calls
 * each one. addListener ignores a listener that is already present, and the list is
 * package-visible so subclasses can check its size.
 */
package com.ixlevan.android.mms.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageLoader {

    public interface ChangeListener {
        void onChanged();
    }

    public interface ResultCallback {
        void onResult(Object result);
    }

    final List<ChangeListener> listeners = new ArrayList<>();

    public abstract void load(Context context, ResultCallback callback);

    public void addListener(Context context, ChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Context context, ChangeListener listener) {
        listeners.remove(listener);
    }

    void notifyChanged() {
        for (ChangeListener listener : listeners) {
            listener.onChanged();
        }
    }
}
