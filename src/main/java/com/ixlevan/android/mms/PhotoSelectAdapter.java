/*
 * Backs a photo picker list. It keeps one PhotoItem per path plus a list of selected paths, binds
 * each row through PhotoViewHolder, and acts as the cells' ItemListener. A tap flows from
 * PhotoItemView to shouldBlockSelection, which enforces selectionLimit, and then to onItemClick.
 * onItemClick flips the item's flag, updates selectedPaths and notifies the SelectionListener. The
 * per-item flags and selectedPaths are kept in step only by setPhotos and setItemSelected, and the
 * limit check counts selectedPaths.
 */
package com.ixlevan.android.mms;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsatec.android.utils.DialogUtils;
import com.ixlevan.android.R;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.ui.widget.InputMethodImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PhotoItemView.ItemListener {

    private Context context;
    private List<PhotoItem> items = new ArrayList<PhotoItem>();
    private SelectionListener listener;
    private int imageSize = 0;
    /**
     * The maximum number of selected paths, which defaults to one.
     */
    private int selectionLimit = 1;
    /**
     * Holds the selected paths in the order they were added. setPhotos copies the caller's list as
     * given, so it can hold paths that are not in items, and those paths still count toward the
     * limit.
     */
    private List<String> selectedPaths = new ArrayList<String>();

    public PhotoSelectAdapter() {
    }

    public PhotoSelectAdapter(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Reads the old state before toggling. The listener first gets the updated path list, then
        // onItemSelected or onItemDeselected.
        boolean wasSelected = isItemSelected(position);
        setItemSelected(position, !wasSelected);
        List<String> selectedItems = getSelectedPaths();
        if (listener != null) {
            // Passes the adapter's own list, not a copy, so later selection changes also appear in
            // it.
            listener.onSelectionChanged(selectedItems);
            if (!wasSelected)
                listener.onItemSelected(position);
            else
                listener.onItemDeselected(position);
        }
    }

    @Override
    public boolean shouldBlockSelection(View view, int position) {
        // Only new selections are blocked, and deselecting is always allowed. For example, with a
        // limit of 3 and 3 paths selected, tapping an unselected photo calls
        // onSelectionLimitReached and returns true, while tapping a selected photo returns false.
        if (!isItemSelected(position) && getSelectedCount() >= selectionLimit) {
            if (listener != null) {
                listener.onSelectionLimitReached();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onAnimationFinished(int position) {
        if (listener != null) {
            listener.onAnimationFinished(position);
        }
    }

    @Override
    public void onSizeExceeded() {
        FlurryEvents.logEventWithDefaults("Over Image Size Alert");
        // Uses the stored context, so this needs the adapter to have been built with the
        // two-argument constructor.
        DialogUtils.createErrorDialog(context,
                context.getString(R.string.no_receiver_title),
                context.getString(R.string.photo_over_size)).show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recent_photo_list_item, parent, false);
        return new PhotoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PhotoItem item = items.get(position);
        final PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
        // The height is set before the image loads so the image is requested at the row's final
        // size.
        holder.setItemHeight(InputMethodImageView.getInputMethodHeight(imageSize));
        holder.bind(this, position, item);
        holder.loadImage(item.getPath());
        // The overlay and the padding are both reset from the item's flag on every bind, because a
        // recycled holder still shows the previous row's state.
        holder.setSelected(item.isSelected());
        holder.setSelectedState(item.isSelected());
        // make accessibility string
        String lastModifiedDate = FileUtils.getFileModifiedDate(item.path);
        holder.setDescription(context.getString(R.string.accessibility_picture, lastModifiedDate));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setPhotos(List<String> allPhoto, List<String> selectedPaths) {
        items.clear();
        // The caller's list replaces selectedPaths, and each new item is marked selected if its
        // path is in that list.
        this.selectedPaths.clear();
        this.selectedPaths.addAll(selectedPaths);
        for (String path : allPhoto) {
            PhotoItem item = new PhotoItem(path);
            item.setSelected(selectedPaths.contains(path));
            items.add(item);
        }
        // Every row is refreshed because the whole list was rebuilt.
        notifyDataSetChanged();
    }

    public void setItemSelected(int position, boolean selected) {
        PhotoItem item = items.get(position);
        item.setSelected(selected);
        if (selected) {
            // The contains check keeps a path from being added twice when an already selected item
            // is selected again.
            if (!selectedPaths.contains(item.path)) {
                selectedPaths.add(item.path);
            }
        } else {
            selectedPaths.remove(item.path);
        }
    }

    public int getSelectedCount() {
        return selectedPaths.size();
    }

    public boolean isItemSelected(int position) {
        return items.get(position).isSelected();
    }

    public List<String> getSelectedPaths() {
        // Returns the live internal list, so callers see later changes, and any edits they make
        // change the count used by the limit check.
        return selectedPaths;
    }

    public interface SelectionListener {
        void onSelectionChanged(List<String> selectedItems);

        void onItemSelected(int position);

        void onItemDeselected(int position);

        void onAnimationFinished(int position);

        void onSelectionLimitReached();
    }

    public void setImageSize(int size) {
        imageSize = size;
    }

    public void setSelectionLimit(int selectionLimit) {
        this.selectionLimit = selectionLimit;
    }

    static class PhotoItem {
        private String path;
        private boolean selected;

        public PhotoItem(String path) {
            this.path = path;
            this.selected = false;
        }

        public String getPath() {
            return path;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
