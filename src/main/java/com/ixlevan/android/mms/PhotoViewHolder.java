/*
 * Adapts PhotoItemView to RecyclerView's holder type. It creates one PhotoItemView for the row
 * view and forwards binding, image loading, height, selection and description calls to it.
 */
package com.ixlevan.android.mms;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PhotoViewHolder extends RecyclerView.ViewHolder{
	private PhotoItemView view;
	
	public PhotoViewHolder(View itemView) {
		super(itemView);
		view = new PhotoItemView(itemView);
	}

	public void bind(final PhotoItemView.ItemListener listener, final int position, final PhotoSelectAdapter.PhotoItem item) {
		view.bind(listener, position, item);
	}

	public void loadImage(String path) {
		view.loadImage(path);
	}
	
	public void setSelected(boolean selected) {
		// Updates the overlay and the row's selected flag but not the padding, which
		// setSelectedState handles.
		view.setOverlayVisible(selected);
		itemView.setSelected(selected);
	}

	public void setSelectedState(boolean selected) {
		view.setSelectedState(selected);
	}
	
	public void setItemHeight(int height) {
		view.setItemHeight(height);
	}
	
	public void setDescription(String text) {
		view.setDescription(text);
	}
}
