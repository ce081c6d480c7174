/*
 * Drives one cell of a photo picker. It holds the cell's image, selection overlay and sizes, loads
 * a file into the image at the cell's size, and handles taps. On a tap it first asks the listener
 * whether selection is blocked, then rejects oversized files. Otherwise it toggles the overlay,
 * animates the cell's padding between 0 and selectedPadding over 200 ms, announces the new state
 * for accessibility, and reports the click. The toggle direction comes from the overlay's
 * visibility, so rebinding must restore the overlay and padding from the adapter's data.
 */
package com.ixlevan.android.mms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appdynamics.eumagent.runtime.g;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.logging.Logger;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.ImageLoader;
import com.ixlevan.android.utils.BitmapUtils;

import java.io.File;

public class PhotoItemView {
	protected int currentHeight = 0;
	protected int defaultHeight = 0;
	protected int itemWidth = 0;
	protected RelativeLayout container;
	protected ItemListener listener;
	protected SimpleDraweeView image;
	protected ImageView selectionOverlay;
	protected View itemView;
	protected final int selectedPadding;
	
	public PhotoItemView(View itemView) {
		this.itemView = itemView;
		container = (RelativeLayout)itemView.findViewById(R.id.recent_photo_item);
		image = (SimpleDraweeView)itemView.findViewById(R.id.recent_image_view);
		selectionOverlay = (ImageView)itemView.findViewById(R.id.recent_image_view_plane);
		Resources res = itemView.getResources();
		itemWidth = res.getDimensionPixelSize(R.dimen.recent_item_width);
		defaultHeight = currentHeight = res.getDimensionPixelSize(R.dimen.recent_item_height);
		// This is the inset that shrinks a selected item to the scaled width. For example, a 100
		// px item with an 80 px scaled width gets (100 - 80) / 2 = 10 px on each side.
		selectedPadding = (itemWidth - res.getDimensionPixelSize(R.dimen.recent_item_scale_width))/2;
	}
	
	public void bind(final ItemListener listener, final int position, final PhotoSelectAdapter.PhotoItem item) {
		this.listener = listener;
		// The click handler built here captures the bound position and item, so a rebound cell
		// reports its latest position.
		g.a(container, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// A null listener skips the block check. A non-null listener can veto the tap, as
				// the adapter does when its selection limit is reached.
				if (PhotoItemView.this.listener == null || !PhotoItemView.this.listener.shouldBlockSelection(view, position)) {
					boolean isOversized = BitmapUtils.isFileOversized(item.getPath());
					if (isOversized) {
						PhotoItemView.this.listener.onSizeExceeded();
					} else {
						try {
							boolean selected = false;
							ValueAnimator animator;
							// The overlay's current visibility, not the adapter's data, decides
							// whether this tap selects or deselects.
							if (selectionOverlay.getVisibility() != View.VISIBLE) {
								selected = true;
								selectionOverlay.setVisibility(View.VISIBLE);
								animator = ValueAnimator.ofInt(0, selectedPadding);
							} else {
								selectionOverlay.setVisibility(View.INVISIBLE);
								animator = ValueAnimator.ofInt(selectedPadding, 0);
							}
							itemView.setSelected(selected);
							String selectTips = selected ? itemView.getContext().getString(R.string.accessibility_selected) :
									itemView.getContext().getString(R.string.accessibility_not_selected);
							itemView.announceForAccessibility(selectTips);
							animator.setDuration(200);
							animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(ValueAnimator animation) {
									final int val = (Integer) animation.getAnimatedValue();
									// Applies the animated value as equal padding on all four
									// sides of the tapped view.
									view.setPadding(val, val, val, val);
								}
							});
							animator.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									if (PhotoItemView.this.listener != null) {
										// Fires when the 200 ms padding animation ends, so the
										// listener can act after the visual change.
										PhotoItemView.this.listener.onAnimationFinished(position);
									}
								}
							});
							animator.start();
						} catch (Exception e) {
							Logger.error(PhotoSelectAdapter.class.getSimpleName(), "error=" + e.toString());
						}
						// Runs right after the animation starts, not when it ends. It also runs
						// when setting up the animation threw.
						PhotoItemView.this.listener.onItemClick(view, position);
					}
				}
			}
		});
	}

	public void loadImage(String path) {
		// Loads at the item width and current height, so setItemHeight must come first for the
		// image to use the requested size.
		ImageLoader.loadImage(Uri.fromFile(new File(path)), image, itemWidth, currentHeight);
	}
	
	public void setOverlayVisible(boolean visible) {
		selectionOverlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setSelectedState(boolean selected) {
		if (!selected) {
			// Sets padding on the whole item view without animation, as the adapter does when
			// binding a row rather than on a tap.
			itemView.setPadding(0, 0, 0, 0);
		} else {
			itemView.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
		}
	}
	
	public void setItemHeight(int height) {
		// A height of zero or less falls back to the default item height from resources.
		if (height > 0)
			currentHeight = height;
		else
			currentHeight = defaultHeight;
		setViewHeight(itemView, currentHeight);
		setViewHeight(image, currentHeight);
	}
	
	protected void setViewHeight(View view, int height) {
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		// Skips setLayoutParams when the height is already right, which avoids a needless layout
		// request.
		if (params.height != height) {
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	public void setDescription(String text) {
		itemView.setContentDescription(text);
	}

	public interface ItemListener {
		void onItemClick(View view, int position);
		boolean shouldBlockSelection(View view, int position);
		void onAnimationFinished(int position);
		void onSizeExceeded();
	}
}
