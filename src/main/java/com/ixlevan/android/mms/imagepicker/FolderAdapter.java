/*
 * Binds a FolderList to RecyclerView rows, one per folder, each showing the folder's name, image
 * count text and a cover thumbnail loaded from the cover image's file path. One shared click
 * listener finds the tapped row's holder through the view tag and passes its folder to the
 * FolderSelectionListener. The list can be replaced at any time with setFolders, which redraws all
 * rows.
 */
package com.ixlevan.android.mms.imagepicker;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.models.FolderItem;
import com.ixlevan.android.mms.models.FolderList;
import com.ixlevan.android.utils.ImageLoader;

import java.io.File;

/**
 * A {@link FolderAdapter} shows the image folders, and you can select a folder to pick images
 * from the folder you have selected
 */


public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    private FolderList folders;
    private FolderSelectionListener listener;
    /**
     * Shared by all rows; the holder is read back from the clicked view's tag, so onBindViewHolder
     * must set that tag. A null listener makes taps do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                FolderViewHolder holder = (FolderViewHolder) v.getTag();
                listener.onFolderSelected(holder.folder);
            }
        }
    };

    public FolderAdapter(FolderList folders, FolderSelectionListener listener) {
        this.folders = folders;
        this.listener = listener;
    }

    public void setFolders(FolderList folders) {
        this.folders = folders;
        // A full data-set change is signalled because the new list may differ in size and order
        // from the old one.
        notifyDataSetChanged();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pick_img_popup_folder_item,
                parent, false);
        return new FolderViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        holder.bind(folders, position);
        com.appdynamics.eumagent.runtime.g.a(holder.itemView, clickListener);
        // The holder is stored as the row's tag so the shared click listener can recover which
        // folder was tapped; it is set on each bind because holders are recycled across positions.
        holder.itemView.setTag(holder);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, which lets the adapter be created before the folders have
        // loaded.
        return folders == null ? 0 : folders.getFolders().size();
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        FolderItem folder;
        SimpleDraweeView cover;
        TextView nameView;
        TextView sizeView;
        ImageView arrowView;
        int position;

        public FolderViewHolder(View itemView) {
            super(itemView);
            cover = (SimpleDraweeView) itemView.findViewById(R.id.folder_cover_image);
            nameView = (TextView) itemView.findViewById(R.id.folder_name);
            sizeView = (TextView) itemView.findViewById(R.id.folder_size);
            arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
        }

        /**
         * Caches the folder and position on the holder so a later click refers to the folder bound
         * last; the cover is requested with the width and height from the folder resize dimension
         * resources.
         */
        public void bind(FolderList folders, int position) {
            folder = folders.getFolders().get(position);
            this.position = position;

            nameView.setText(folder.name);
            sizeView.setText(folder.getImageCountText());
            ImageLoader.loadImage(Uri.fromFile(new File(folder.coverImagePath)), cover,
                    itemView.getResources().getDimensionPixelSize(R.dimen.pick_img_folder_resize_option_w),
                    itemView.getResources().getDimensionPixelSize(R.dimen.pick_img_folder_resize_option_h));
        }
    }
}
