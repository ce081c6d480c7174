/*
 * Changes sizes, margins, paddings, images and backgrounds of views found by id under one root
 * view, taking every size from dimension resource ids. All lookups share one Resources object
 * taken from the context, and applyConfiguration pushes a Configuration into it and stores it for
 * the drawable methods to reapply. The margin and padding helpers funnel into setMargins and
 * setPaddings, where -1 for a side means keep the current value.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class UiTransformer {

    private final Resources resources;
    private final View rootView;

    /**
     * Null until applyConfiguration is first called; the drawable-setting methods pass whatever is
     * stored here to updateConfiguration.
     */
    private Configuration configuration;

    public UiTransformer(View rootView, Context context) {
        super();

        // Both are needed for every later call, so a missing one fails here instead of at the
        // first lookup.
        if (rootView == null
                || context == null) {
            throw new IllegalArgumentException("one of parameters is null");
        }

        this.rootView = rootView;
        resources = context.getResources();
    }

    public void applyConfiguration(Configuration configuration) {
        this.configuration = configuration;
        // Passing null display metrics keeps the current metrics and changes only the
        // configuration, so later getDimensionPixelSize and getDrawable calls resolve against it.
        resources.updateConfiguration(configuration, null);
    }

    public void setMarginTop(final int viewId,
                             final int resourceId) {
        // For example setMarginTop(id, R.dimen.x) becomes setMargins(id, -1, R.dimen.x, -1, -1):
        // only the top margin changes and the other three are read back from the current params.
        setMargins(viewId, -1, resourceId, -1, -1);
    }

    public void setMarginRight(final int viewId,
                               final int resourceId) {
        setMargins(viewId, -1, -1, resourceId, -1);
    }


    public void setMarginBottom(final int viewId,
                                final int resourceId) {
        setMargins(viewId, -1, -1, -1, resourceId);
    }

    public void setMargins(final int viewId,
                           final int leftDimenId,
                           final int topDimenId,
                           final int rightDimenId,
                           final int bottomDimenId) {
        // findViewById returns null for an unknown id, and the cast requires the view's layout
        // params to be MarginLayoutParams; either case throws at runtime.
        final View view = rootView.findViewById(viewId);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        params.setMargins(
                (leftDimenId == -1 ? params.leftMargin : resources.getDimensionPixelSize(leftDimenId)),
                (topDimenId == -1 ? params.topMargin : resources.getDimensionPixelSize(topDimenId)),
                (rightDimenId == -1 ? params.rightMargin : resources.getDimensionPixelSize(rightDimenId)),
                (bottomDimenId == -1 ? params.bottomMargin : resources.getDimensionPixelSize(bottomDimenId))
        );
        // Setting the params back requests a new layout so the changed margins take effect.
        view.setLayoutParams(params);
    }

    public void setImageResourceById(final int imageViewId,
                                     final int resourceId) {
        ((ImageView) rootView.findViewById(imageViewId)).setImageResource(resourceId);
    }

    public void setBackgroundResource(final int imageViewId,
                                      final int resourceId) {
        View view = rootView.findViewById(imageViewId);
        // The drawable from this first getDrawable call only has its changing-configurations mask
        // set; the one actually applied comes from the second call, made after the stored
        // configuration is reapplied.
        resources.getDrawable(resourceId).setChangingConfigurations(ActivityInfo.CONFIG_FONT_SCALE);
        resources.updateConfiguration(configuration, null);
        view.setBackgroundDrawable(resources.getDrawable(resourceId));
    }

    public void setImageDrawable(final ImageView view,
                                 final int resourceId) {
        resources.getDrawable(resourceId).setChangingConfigurations(ActivityInfo.CONFIG_FONT_SCALE);
        resources.updateConfiguration(configuration, null);
        view.setImageDrawable(resources.getDrawable(resourceId));
    }

    public void setImageDrawableById(final int imageViewId,
                                     final int resourceId) {
        ImageView view = (ImageView) rootView.findViewById(imageViewId);
        resources.getDrawable(resourceId).setChangingConfigurations(ActivityInfo.CONFIG_FONT_SCALE);
        resources.updateConfiguration(configuration, null);
        view.setImageDrawable(resources.getDrawable(resourceId));
    }

    public void setSize(final int viewId,
                        final int widthResourceId,
                        final int heightResourceId) {
        View view = rootView.findViewById(viewId);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Width and height are both replaced, each converted to whole pixels by
        // getDimensionPixelSize.
        params.width = resources.getDimensionPixelSize(widthResourceId);
        params.height = resources.getDimensionPixelSize(heightResourceId);
        view.setLayoutParams(params);
    }

    public void setPaddingLeft(final int viewId,
                               final int resourceId) {
        setPaddings(viewId, resourceId, -1, -1, -1);
    }

    public void setPaddingTop(final int viewId,
                              final int resourceId) {
        setPaddings(viewId, -1, resourceId, -1, -1);
    }

    public void setPaddingRight(final int viewId,
                                final int resourceId) {
        setPaddings(viewId, -1, -1, resourceId, -1);
    }

    public void setPaddingBottom(final int viewId,
                                 final int resourceId) {
        setPaddings(viewId, -1, -1, -1, resourceId);
    }

    public void setPaddings(final int viewId,
                            final int leftDimenId,
                            final int topDimenId,
                            final int rightDimenId,
                            final int bottomDimenId) {
        final View view = rootView.findViewById(viewId);

        // A -1 id keeps that side's current padding, read from the view itself rather than from
        // layout params, so it works for any view type.
        view.setPadding(
                (leftDimenId == -1 ? view.getPaddingLeft() : resources.getDimensionPixelSize(leftDimenId)),
                (topDimenId == -1 ? view.getPaddingTop() : resources.getDimensionPixelSize(topDimenId)),
                (rightDimenId == -1 ? view.getPaddingRight() : resources.getDimensionPixelSize(rightDimenId)),
                (bottomDimenId == -1 ? view.getPaddingBottom() : resources.getDimensionPixelSize(bottomDimenId))
        );
    }

    public void setFixedWidth(final int viewId,
                              final int resourceId) {
        View view = rootView.findViewById(viewId);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = resources.getDimensionPixelSize(resourceId);

        // A LinearLayout child with a weight gets extra space shared out on top of its width, so
        // the weight is cleared to make the resource width final.
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).weight = 0f;
        }
        view.setLayoutParams(params);
    }
}
