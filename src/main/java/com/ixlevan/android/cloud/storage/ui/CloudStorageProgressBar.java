/*
 * Progress bar that, before the default drawing, stretches named layers of a layer-list progress
 * drawable to a width proportional to the current progress. setProgress invalidates the view so
 * onDraw recomputes those widths for each new value.
 */
package com.ixlevan.android.cloud.storage.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.ixlevan.android.R;

public class CloudStorageProgressBar extends ProgressBar {

		public CloudStorageProgressBar(Context context) {
			super(context);
		}
		
		public CloudStorageProgressBar(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public CloudStorageProgressBar(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected synchronized void onDraw(Canvas canvas) {
			final Drawable drawable = getProgressDrawable();
			if (drawable != null && drawable instanceof LayerDrawable) {
				
				// Fraction of max, or 0 when max is not positive; e.g. 30 of 100 over a 200 px
				// wide drawable gives right = left + (int)(60 + 0.5) = left + 60.
				final float progress = getMax() > 0 ? (float)getProgress() / (float)getMax() : 0;
				final LayerDrawable layers = (LayerDrawable)drawable;

				final Drawable progressDrawable = layers.findDrawableByLayerId(R.id.cloud_storage_file_loading_progress_item);
				// Width is taken from the whole layer drawable, so each layer scales against the
				// full track.
				final int totalWidth = layers.getBounds().right - layers.getBounds().left;
				
				if (progressDrawable != null) {
					
					final Rect bounds = progressDrawable.getBounds();
					bounds.right = bounds.left + (int)((float)totalWidth * progress + 0.5f);
					progressDrawable.setBounds(bounds);
				}
				
				final Drawable interimDrawable = layers.findDrawableByLayerId(R.id.cloud_storage_file_loading_progress_interim_item);
				
				if (interimDrawable != null) {
				
					// Without a progress layer the interim layer gets the proportional width
					// itself; otherwise it takes a copy of the progress bounds inset by one pixel,
					// moving left only if it does not pass right and right only while it is
					// positive.
					if (progressDrawable == null) {
						final Rect bounds = interimDrawable.getBounds();
						bounds.right = (int)((float)totalWidth * progress + 0.5f) + bounds.left;
						interimDrawable.setBounds(bounds);
					}
					else {
					
						final Rect progressBounds = progressDrawable.copyBounds();
						final Rect interimBounds = progressBounds;
						if (interimBounds.left + 1 <= interimBounds.right) interimBounds.left++;
						if (interimBounds.right > 0) interimBounds.right--;
						interimDrawable.setBounds(interimBounds);
					}
				}
				
			}
			super.onDraw(canvas);
		}
		
		/**
		 * Invalidating forces onDraw, which is where the layer widths are recalculated.
		 */
		@Override
		public synchronized void setProgress(int progress) {
			super.setProgress(progress);
			invalidate();
		}
	}
