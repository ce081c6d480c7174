/*
 * Shows the images of one FolderItem as grid cells, with the host's ImageSelection deciding each
 * checkbox's state. A tap on the checkbox or its surrounding frame asks the ImageSelectionCallback
 * whether to select or deselect the image, and the box is updated from the answer. A tap anywhere
 * on the cell asks the callback to open a preview anchored on the cell's image view. Camera items
 * are drawn without a checkbox and with their name shown. setFolder swaps the data and leaves
 * redrawing to the caller.
 */
package com.ixlevan.android.mms.imagepicker;

import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.models.FolderItem;
import com.ixlevan.android.mms.models.ImageItem;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.ImageLoader;

import java.io.File;

/**
 * A {@link ImageAdapter} show the images in the folder, you can pick image from it
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    /**
     * When null, both click listeners ignore taps.
     */
    private final ImageSelectionCallback callback;
    private FolderItem folder;
    private ImagePickerHost listener;
    //check box click
    private View.OnClickListener checkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (callback != null) {
                // The tag holds the ImageViewHolder set during binding, so the click acts on
                // whatever item that recycled holder shows now.
                ImageViewHolder viewHolder = (ImageViewHolder) view.getTag();
                updateCheckState(viewHolder);
            }
        }
    };

    // item click
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (callback != null) {
                ImageViewHolder viewHolder = (ImageViewHolder) view.getTag();
                callback.openPreview(viewHolder.item, viewHolder.drawee, viewHolder.position);
            }
        }
    };

    public ImageAdapter(FolderItem folder, ImagePickerHost listener, ImageSelectionCallback callback) {
        this.folder = folder;
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Only replaces the data; the caller must notify the RecyclerView so rows are rebound, while
     * getItemCount reads the new folder's size at once.
     */
    public void setFolder(FolderItem folder) {
        this.folder = folder;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pick_image_gallery_item, parent, false);
        return new ImageViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // Holder fields are rewritten on every bind because RecyclerView reuses holders for other
        // positions; the click listeners read item and position from here.
        ImageItem item = folder.getImageByIndex(position);
        holder.item = item;
        holder.position = position;

        // image preview
        if (!ImageLoader.isCameraImage(holder.item)) {
            File file = new File(item.path);
            // A path with no file behind it clears the drawee with a null URI, so a recycled cell
            // does not keep showing the previous image.
            if (file.exists()) {
                ImageLoader.loadImage(Uri.fromFile(file), holder.drawee,
                        holder.root.getResources().getDimensionPixelSize(R.dimen.pick_img_folder_resize_option_w),
                        holder.root.getResources().getDimensionPixelSize(R.dimen.pick_img_folder_resize_option_h));
            } else {
                holder.drawee.setImageURI((Uri) null);
            }

            holder.nameView.setVisibility(View.GONE);
            // check box
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checked state comes from the host's selection by path, not from the view, so
            // recycled cells show the right state.
            holder.checkBox.setChecked(listener.getSelection().isSelected(item.path));
            com.appdynamics.eumagent.runtime.g.a(holder.checkBox, checkClickListener);
            holder.checkBox.setTag(holder);
            com.appdynamics.eumagent.runtime.g.a(holder.checkedFrame, checkClickListener);
            holder.checkedFrame.setTag(holder);

            // The content description passes the file's modified date as the argument of the photo
            // preview string.
            String accessibilityContentDescription = holder.root.getContext().getString(R.string.accessibility_photo_preview, FileUtils.getFileModifiedDate(item.path));
            holder.root.setContentDescription(accessibilityContentDescription);
        } else {
            // Camera items show the name label and hide both the checkbox and the mask, so they
            // cannot be checked from the cell.
            holder.nameView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
            holder.mask.setVisibility(View.GONE);
        }

        com.appdynamics.eumagent.runtime.g.a(holder.root, itemClickListener);
        holder.root.setTag(holder);
        // On API 21 and above the image view gets a transition name from the image id, making it
        // usable as a shared-element view; the drawee is also the anchor passed to openPreview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) holder.drawee.setTransitionName(Long.toString(item.id));
    }

    /**
     * Applies the callback's verdict to the box. CHECK ticks it and DISCHECK clears it. UNHANDLE
     * leaves it unchanged; the host returns this, for example, when the selection limit is
     * reached.
     */
    private void updateCheckState(final ImageViewHolder viewHolder) {

        if (callback != null) {
            ImagePickerHost.SelectResult result = callback.handleImageSelection(viewHolder.item);
            switch (result) {
                case CHECK:
                    viewHolder.checkBox.setChecked(true);
                    break;
                case DISCHECK:
                    viewHolder.checkBox.setChecked(false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // folder must be non-null here, since its images list is read without a check.
        return folder.getImages().size();
    }


    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public final View root;
        public ImageItem item;
        public int position;
        public final SimpleDraweeView drawee;
        public final View mask;
        public final CheckBox checkBox;
        public TextView nameView;
        public FrameLayout checkedFrame;

        public ImageViewHolder(View root) {
            super(root);
            this.root = root;
            drawee = (SimpleDraweeView) root.findViewById(R.id.image_drawee);
            // These asserts take effect only when assertions are enabled; otherwise a missing view
            // id surfaces at its first use.
            assert drawee != null;
            mask = root.findViewById(R.id.image_mask);
            assert mask != null;

            checkBox = (CheckBox) root.findViewById(R.id.image_checked);
            assert checkBox != null;

            nameView = (TextView) root.findViewById(R.id.image_name);
            assert nameView != null;
            checkedFrame = (FrameLayout) root.findViewById(R.id.image_checked_frame);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
