/*
 * Shows one folder's images in a four-column grid, wrapping an ImageAdapter in a
 * HeaderSectionAdapter that puts a date header before each day's images. The folder arrives as a
 * parcelable argument from newInstance and is read back in onCreate. After that, refresh replaces
 * it with the host's current folder and rebuilds the day sections. Selection and preview requests
 * from the adapter are passed straight through to the host activity.
 */
package com.ixlevan.android.mms.imagepicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.HeaderSectionAdapter;
import com.ixlevan.android.mms.models.FolderItem;
import com.ixlevan.android.mms.models.ImageItem;
import com.ixlevan.android.utils.BucketUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageFragment extends RCFragment implements Refreshable, ImageSelectionCallback {
    private static final String TAG = ImageFragment.class.getSimpleName();
    private HeaderSectionAdapter adapter;
    private FolderItem folder;
    private ImagePickerHost listener;
    private RecyclerView recyclerView;

    /**
     * The folder is carried in the arguments bundle so the fragment manager can recreate the
     * fragment with the same folder.
     */
    public static ImageFragment newInstance(FolderItem folder) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("K_O_MODEL", folder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (ImagePickerHost) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AlbumListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments on every creation, including recreation, so folder is set before
        // onViewCreated uses it.
        folder = getArguments().getParcelable("K_O_MODEL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pick_image_activity, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger3.debug(TAG, this + " -- onViewCreated");
        recyclerView = (RecyclerView) view.findViewById(R.id.image_recycerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        adapter = createAdapter(folder);
        recyclerView.setAdapter(adapter);
        // The header shows the folder name while this fragment's view is created; AlbumFragment
        // sets the library title again when it resumes.
        listener.setHeaderTitle(folder.name);
    }

    public HeaderSectionAdapter createAdapter(FolderItem folder) {
        ImageAdapter adapter = new ImageAdapter(folder, listener, this);
        // recyclerView must already be assigned, since HeaderSectionAdapter receives it at
        // construction; onViewCreated sets it before calling here.
        HeaderSectionAdapter headerSectionAdapter = new HeaderSectionAdapter(getContext(),
                R.layout.shelf_list_section_item, R.id.section_view, recyclerView, adapter);
        headerSectionAdapter.setSections(createSections(folder));
        return headerSectionAdapter;
    }

    /**
     * Each section starts at the running count of earlier days' images; for days with 3, 2 and 4
     * images the sections begin at positions 0, 3 and 5.
     */
    public HeaderSectionAdapter.Section[] createSections(FolderItem folder) {
        List<HeaderSectionAdapter.Section> sectionList = new ArrayList<>();
        int pos = 0;
        for (long day : folder.getDayTimestamps()) {
            sectionList.add(new HeaderSectionAdapter.Section(pos, BucketUtils.formatDate(day, 1, getContext())));
            pos += folder.countImagesOnDay(day);
        }
        return sectionList.toArray(new HeaderSectionAdapter.Section[sectionList.size()]);
    }

    @Override
    public void refresh() {
        // Takes the host's current folder instead of the original argument, because the host may
        // have reloaded its folder list with new folder objects.
        folder = listener.getFolders().getCurrentFolder();
        ((ImageAdapter) adapter.getWrappedAdapter()).setFolder(folder);
        adapter.setSections(createSections(folder));
        // ImageAdapter.setFolder does not notify, so this notify on the adapter attached to the
        // RecyclerView is what rebinds the rows and headers.
        adapter.notifyDataSetChanged();
    }

    @Override
    public ImagePickerHost.SelectResult handleImageSelection(ImageItem image) {
        return listener.handleImageSelection(image);
    }

    @Override
    public void openPreview(ImageItem image, View anchorView, int anchorPosition) {
        listener.openPreview(image, anchorView, anchorPosition);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener.unregisterRefreshable(this);
    }
}
