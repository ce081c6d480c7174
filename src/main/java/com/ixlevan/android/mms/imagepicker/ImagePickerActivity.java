/*
 * Hosts the image picker. It loads image folders through FoldersLoader and shows them first as a
 * folder list, then as an image grid for the chosen folder, while tracking which image paths are
 * selected. Folder data and the selection live here, and the fragments read them through
 * ImagePickerHost; fragments register as Refreshable and are refreshed after each load, reload or
 * selection change. The loader's change listener is attached after the first successful load, and
 * each later load keeps the open folder and drops selected paths that are gone. The floating
 * button shows the selection count and returns the selected paths as the result.
 */
package com.ixlevan.android.mms.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.DialogHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.mms.AbstractMmsSwipeBaseActivity;
import com.ixlevan.android.mms.ImagePreviewLauncher;
import com.ixlevan.android.mms.fab.BadgeFAB;
import com.ixlevan.android.mms.loader.FoldersLoader;
import com.ixlevan.android.mms.loader.ImageSource;
import com.ixlevan.android.mms.loader.ImageLoader;
import com.ixlevan.android.mms.loader.UriImageSource;
import com.ixlevan.android.mms.models.FolderItem;
import com.ixlevan.android.mms.models.FolderList;
import com.ixlevan.android.mms.models.ImageItem;
import com.ixlevan.android.mms.models.ImageSelection;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.BitmapUtils;
import com.ixlevan.android.utils.ListUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImagePickerActivity extends AbstractMmsSwipeBaseActivity implements
        ImagePickerHost, HeaderViewBase.HeaderButtons {
    private FolderList folders;
    private ImageSelection selection = new ImageSelection();
    /**
     * Weak references, so a fragment that was not unregistered can still be collected; refreshAll
     * prunes cleared entries.
     */
    private List<WeakReference<Refreshable>> refreshables = new ArrayList<>();
    private FoldersLoader folderLoader = new FoldersLoader();
    /**
     * Index of the open folder, kept across recreation through the saved state and reapplied to
     * folders in refreshAll.
     */
    private int selectedFolderIndex = 0;
    /**
     * Read from the starting intent with default true; it enables the send button and is passed on
     * to the preview.
     */
    private boolean hasReceiver;
    private HeaderViewBase header;
    private final ImageLoader.ChangeListener loadListener = new ImageLoader.ChangeListener() {
        @Override
        public void onChanged() {
            loadFolders();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;

        setContentView(R.layout.image_picker_activity);
        if ((intent = getIntent()) == null) {
            finish();
            return;
        }
        // These extras overwrite static fields of ImagePickerConfig, each defaulting to its
        // current value, so the settings are shared by all code reading the config, not held by
        // this instance.
        ImagePickerConfig.maxImageNumber = intent.getIntExtra("selector_max_image_number",
                ImagePickerConfig.maxImageNumber);
        ImagePickerConfig.showCamera = intent.getBooleanExtra("selector_show_camera",
                ImagePickerConfig.showCamera);
        ImagePickerConfig.minImageSize = intent.getIntExtra("selector_min_image_size",
                ImagePickerConfig.minImageSize);
        hasReceiver = intent.getBooleanExtra("selector_has_receiver", true);
        // On recreation the open folder's index is read here; otherwise it stays 0.
        if (savedInstanceState != null)
            selectedFolderIndex = savedInstanceState.getInt("saved_selected_folder_index", 0);
        header = (HeaderViewBase) findViewById(R.id.header);
        header.setButtonsClickCallback(this);
        header.setTitleLayoutOnClickListener(null);
        showFab(R.layout.pick_image_fab_view, getResources().getDrawable(R.drawable.ico_action_send));
        animateFabHide(false);
        setFabEnabled(hasReceiver);

        // Added only on first creation. After recreation the fragment manager restores the shown
        // fragment, which is not registered again here but is still reached by the container
        // lookup in refreshAll.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            AlbumFragment albumFragment = AlbumFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, albumFragment, AlbumFragment.class.getSimpleName())
                    .commit();
            registerRefreshable(albumFragment);
        }
        // load folder images
        loadFolders();
    }

    private void loadFolders() {
        // The first result goes to setFolders and later ones to updateFolders; selection is never
        // reassigned, so in practice the null check on folders picks the branch.
        folderLoader.load(this, new ImageLoader.ResultCallback() {
            @Override
            public void onResult(Object result) {
                FolderList folders = (FolderList) result;
                if (ImagePickerActivity.this.folders == null || ImagePickerActivity.this.selection == null) {
                    setFolders(folders);
                } else {
                    // only update folder images
                    updateFolders(folders);
                }
            }
        });
    }

    private void setFolders(FolderList folders) {
        if (folders != null) {
            this.folders = folders;
            // The change listener is added only once folders exist, so a change reported by the
            // loader reloads through updateFolders.
            folderLoader.addListener(this, loadListener);
            updateBadge();
            refreshAll();
        }
    }

    private void updateFolders(FolderList folders) {
        Logger3.info("ImagePickerActivity", "updateFolderImages:");
        // find current open folder if there is, set it active after update
        int index = folders.indexOf(this.folders.getCurrentFolder());
        this.folders = folders;
        // For example, if the open folder sat at index 2 and the reloaded list has it at index 1,
        // index 1 becomes current; if it is gone, the first folder becomes current.
        if (index != -1) {
            this.folders.setCurrentIndex(index);
        } else {
            this.folders.setCurrentIndex(0);
        }
        selectedFolderIndex = this.folders.getCurrentIndex();
        // remove any invalid selected paths
        Iterator<String> iterator = selection.getSelectedPaths().iterator();
        // Removes, through the iterator of the list getSelectedPaths returns, each selected path
        // that the new folder list does not contain, so the badge count covers only images still
        // present.
        while (iterator.hasNext()) {
            String path = iterator.next();
            if (!this.folders.hasImage(path)) {
                iterator.remove();
            }
        }
        updateBadge();
        refreshAll();
    }


    @Override
    public void setHeaderTitle(String name) {
        header.setText(name);
        super.setTitle(name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the change listener that setFolders attached.
        folderLoader.removeListener(this, loadListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // For request code 1 a missing data intent counts as an empty list. A cancel
                // without data therefore clears the selection through applySelection, and OK
                // without data finishes with no paths.
                ArrayList<String> results = data != null ? data
                        .getStringArrayListExtra("K_SA_SELECTED_IMAGES")
                        : new ArrayList<String>();
                if (resultCode == Activity.RESULT_OK) {
                    finishWithResults(results);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancel carries the selection as edited in the preview, which replaces the
                    // one held here.
                    applySelection(results);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt defaults to 0 when the key is absent, as when the state was saved before folders
        // loaded.
        selectedFolderIndex = savedInstanceState.getInt("saved_selected_folder_index");
        refreshAll();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skipped until folders are loaded; restoring then falls back to index 0.
        if (folders != null) {
            outState.putInt("saved_selected_folder_index", folders.getCurrentIndex());
        }
        super.onSaveInstanceState(outState);
    }

    private void finishWithResults(ArrayList<String> paths) {
        Intent intent = new Intent();
        // The selected paths go back to the caller under this key with RESULT_OK.
        intent.putStringArrayListExtra("K_SA_SELECTOR_RESULTS", paths);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    private void applySelection(ArrayList<String> paths) {
        // When ListUtils reports the same elements, the selection is left as is and no badge
        // update or refresh runs.
        if (!ListUtils.haveSameElements(paths, selection.getSelectedPaths())) {
            selection.setSelectedPaths(paths);
            updateBadge();
            refreshAll();
        }
    }

    @Override
    public void openFolder(FolderItem folder) {
        // The current folder and selectedFolderIndex are set before the fragment is made, so
        // refreshAll keeps this folder open.
        folders.setCurrentFolder(folder);
        selectedFolderIndex = folders.getCurrentIndex();
        ImageFragment imageFragment = ImageFragment.newInstance(folder);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, imageFragment, ImageFragment.class.getSimpleName());
        // Added to the back stack so back returns to the folder list.
        transaction.addToBackStack(null);
        transaction.commit();
        registerRefreshable(imageFragment);
    }


    /**
     * With no selection the send button is hidden; otherwise it shows the count as a badge and
     * gets a content description built from that count.
     */
    public void updateBadge() {
        int size = selection.getSelectedPaths().size();
        if (size == 0) {
            getFab().hide();
        } else {
            getFab().show();
            BadgeFAB fab = (BadgeFAB) getFab();
            fab.setBadgeNumber(size);
            MessageUtils.setSendDescription(fab, size);
        }
    }

    @Override
    public SelectResult handleImageSelection(ImageItem image) {
        // UNHANDLE stays the result whenever nothing changes.
        SelectResult result = SelectResult.UNHANDLE;

        // The size check comes first, so an oversized image is never toggled, even when already
        // selected; an error dialog is shown instead.
        if (BitmapUtils.isFileOversized(image.path)) {
            FlurryEvents.logEventWithDefaults("Over Image Size Alert");
            DialogHelper.createErrorDialog(this, getString(R.string.no_receiver_title),
                    getString(R.string.photo_over_size)).show();
        } else if (!selection.isSelected(image.path)) {
            // With maxImageNumber at 9, eight selected paths still allow one more; with nine,
            // selection mode is turned on, a toast is shown and UNHANDLE is returned.
            if (selection.selectedPaths.size() < ImagePickerConfig.maxImageNumber) {
                // A path whose file is missing is left unselected without any message and returns
                // UNHANDLE.
                if (image.fileExists()) {
                    selection.toggleSelection(image.path);
                    result = SelectResult.CHECK;
                    updateBadge();
                }
            } else {
                selection.setSelectionMode(true);
                Toast.makeText(ImagePickerActivity.this, R.string.you_can_select_maximum_nine_photos, Toast.LENGTH_SHORT).show();
            }
        } else {
            selection.toggleSelection(image.path);
            result = SelectResult.DISCHECK;
            updateBadge();
        }

        return result;
    }

    @Override
    public void openPreview(ImageItem image, View anchorView, int anchorPosition) {
        // The preview covers every image of the current folder; anchorPosition is the position
        // ImageAdapter bound the tapped cell at.
        ArrayList<ImageItem> folderImages = folders.getCurrentFolder().getImages();
        ArrayList<String> selectedPaths = selection.getSelectedPaths();
        ImageSource imageSource = (new UriImageSource(folderLoader.getUri(), folders.getCurrentFolder().path));
        imageSource.setImages(folderImages);
        ImagePreviewLauncher.pickPreview(this,
                imageSource,
                anchorPosition,
                selectedPaths,
                anchorView,
                hasReceiver);
    }

    @Override
    public FolderList getFolders() {
        return folders;
    }

    @Override
    public ImageSelection getSelection() {
        return selection;
    }

    public void registerRefreshable(Refreshable refreshable) {
        // Adding the same fragment twice creates two entries; unregisterRefreshable removes only
        // the first match.
        refreshables.add(new WeakReference<Refreshable>(refreshable));
    }

    public void submitSelection() {
        finishWithResults(selection.getSelectedPaths());
    }

    @Override
    public void onFabClick() {
        submitSelection();
    }

    @Override
    public void unregisterRefreshable(Refreshable refreshable) {
        // Compares by identity and stops at the first match; entries whose referent is already
        // collected are skipped here, not removed.
        Iterator<WeakReference<Refreshable>> iterator = refreshables.iterator();
        while (iterator.hasNext()) {
            Refreshable next = iterator.next().get();
            if (next == refreshable) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Refreshes each live registered fragment and prunes cleared references as it goes. It then
     * reapplies selectedFolderIndex and refreshes the fragment in the container again, so that
     * fragment sees the restored current folder even if it was refreshed earlier in the loop or
     * was never registered.
     */
    private void refreshAll() {
        Iterator<WeakReference<Refreshable>> iterator = refreshables.iterator();
        while (iterator.hasNext()) {
            Refreshable refreshable = iterator.next().get();
            if (refreshable != null) {
                refreshable.refresh();
            } else {
                iterator.remove();
            }
        }
        if (folders != null) {
            // selectedFolderIndex follows the open folder and is restored on recreation, so this
            // keeps the open folder current.
            folders.setCurrentIndex(selectedFolderIndex);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof Refreshable) {
                ((Refreshable) fragment).refresh();
            }
        }
    }

    @Override
    public void onLeftButtonClick() {
        //do nothing
    }

    @Override
    public void onBackButtonClick() {
        // With an ImageFragment on the back stack this returns to the folder list; otherwise the
        // default back handling applies.
        onBackPressed();
    }

    @Override
    public void onRightButtonClick() {
        //do nothing
    }

    @Override
    public void onTitleClick() {
        //do nothing
    }

    @Override
    public void onExtraButtonClick() {
        //do nothing
    }
}
