/*
 * Lists the host's image folders in a vertical RecyclerView and passes a tapped folder to the host
 * activity, which must implement ImagePickerHost. The host supplies the folder data and calls
 * refresh when folders are reloaded. The fragment sets the header title each time it resumes and
 * removes itself from the host's refresh list when destroyed.
 */
package com.ixlevan.android.mms.imagepicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.models.FolderItem;

public class AlbumFragment extends Fragment implements Refreshable, FolderSelectionListener {
    private static final String TAG = AlbumFragment.class.getSimpleName();
    private FolderAdapter adapter;
    private ImagePickerHost listener;

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    /**
     * Casting here fails fast with a ClassCastException if the attaching context is not an
     * ImagePickerHost; every later call through listener depends on this cast.
     */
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
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pick_image_activity, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger3.debug(TAG, this + " -- onViewCreated");
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.image_recycerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The folders may still be null if the host has not finished loading; FolderAdapter then
        // reports zero rows until refresh supplies the list.
        adapter = new FolderAdapter(listener.getFolders(), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, not once, so it shows the library name again after
        // returning from a folder's image grid.
        listener.setHeaderTitle(getString(R.string.photo_library));
    }

    @Override
    public void onFolderSelected(FolderItem folder) {
        listener.openFolder(folder);
    }

    @Override
    public void refresh() {
        // adapter is created in onViewCreated, so this needs the view to exist first.
        adapter.setFolders(listener.getFolders());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here keeps the host from refreshing a destroyed fragment.
        listener.unregisterRefreshable(this);
    }
}
