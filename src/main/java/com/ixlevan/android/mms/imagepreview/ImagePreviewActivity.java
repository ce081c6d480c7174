/*
 * Pages through the images of an ImageSource looked up in ImageSourceCache by an id extra, one
 * ImageView per page. In pick mode (ACTION_PICK), a checkbox toggles the current image's path in
 * selectedImages up to ImagePickerConfig.maxImageNumber. The FAB returns the selection as OK and
 * back returns it as cancelled. The selection survives recreation through the saved state, and a
 * missing source leaves zero pages.
 */
package com.ixlevan.android.mms.imagepreview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixlevan.android.R;
import com.ixlevan.android.mms.AbstractMmsBaseActivity;
import com.ixlevan.android.mms.imagepicker.ImagePickerConfig;
import com.ixlevan.android.mms.loader.ImageSource;
import com.ixlevan.android.mms.loader.ImageSourceCache;
import com.ixlevan.android.mms.models.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over the images of the ImageSource that ImagePreviewLauncher left in the
 * cache. With ACTION_PICK the current image can be checked or unchecked; the send button returns
 * the selection with RESULT_OK, back returns it with RESULT_CANCELED (K_SA_SELECTED_IMAGES).
 */
public class ImagePreviewActivity extends AbstractMmsBaseActivity {
    /**
     * Starts empty, so a missing source gives an adapter with no pages.
     */
    private List<ImageItem> images = new ArrayList<ImageItem>();
    /**
     * Paths, not positions; they are compared with each ImageItem.path.
     */
    private ArrayList<String> selectedImages;
    private boolean pickMode;
    private ViewPager pager;
    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview_activity);
        Intent intent = getIntent();
        ImageSource source = ImageSourceCache.getInstance().get(intent.getStringExtra("K_S_IMAGE_SOURCE_ID"));
        if (source != null) {
            images = source.getImages();
        }
        pickMode = Intent.ACTION_PICK.equals(intent.getAction());
        // The saved state wins over the intent extra, so checks made before recreation are kept.
        selectedImages = savedInstanceState != null
                ? savedInstanceState.getStringArrayList("K_SA_SELECTED_IMAGES")
                : intent.getStringArrayListExtra("K_SA_SELECTED_IMAGES");
        if (selectedImages == null) {
            selectedImages = new ArrayList<String>();
        }
        pager = (ViewPager) findViewById(R.id.image_preview_pager);
        checkBox = (CheckBox) findViewById(R.id.image_preview_check);
        pager.setAdapter(new PreviewAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCheck();
            }
        });
        pager.setCurrentItem(Math.max(0, intent.getIntExtra("K_I_START_POSITION", 0)), false);
        checkBox.setVisibility(pickMode ? View.VISIBLE : View.GONE);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCurrent();
            }
        });
        if (pickMode) {
            showFab(R.layout.pick_image_fab_view, getResources().getDrawable(R.drawable.ico_action_send));
            // The send button is disabled only when the caller passes false; it is enabled by
            // default.
            setFabEnabled(intent.getBooleanExtra("selector_has_receiver", true));
        }
        // Needed for a start at page 0, where no page change fires to set the checkbox and title.
        updateCheck();
    }

    private ImageItem current() {
        int position = pager.getCurrentItem();
        // Null when the position lies beyond the list, for example when the list is empty.
        return position < images.size() ? images.get(position) : null;
    }

    private void updateCheck() {
        ImageItem image = current();
        checkBox.setChecked(image != null && selectedImages.contains(image.path));
        // One-based counter, for example "3/10" on the third of ten images.
        setTitle((pager.getCurrentItem() + 1) + "/" + images.size());
    }

    /**
     * A tenth image is refused as in the picker.
     */
    private void toggleCurrent() {
        ImageItem image = current();
        if (image == null) {
            return;
        }
        // Unchecks if present. Otherwise the path is added only below the cap; with the list at
        // the cap, the add is refused with a toast.
        if (selectedImages.contains(image.path)) {
            selectedImages.remove(image.path);
        } else if (selectedImages.size() < ImagePickerConfig.maxImageNumber) {
            selectedImages.add(image.path);
        } else {
            Toast.makeText(this, R.string.you_can_select_maximum_nine_photos, Toast.LENGTH_SHORT).show();
        }
        updateCheck();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("K_SA_SELECTED_IMAGES", selectedImages);
    }

    @Override
    protected void onFabClick() {
        // Sending with nothing checked sends the image on screen.
        ImageItem image = current();
        if (selectedImages.isEmpty() && image != null) {
            selectedImages.add(image.path);
        }
        finishWithSelection(Activity.RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        // Pick mode hands the selection back even on back, marked RESULT_CANCELED, so the caller
        // can still read it.
        if (pickMode) {
            finishWithSelection(Activity.RESULT_CANCELED);
        } else {
            super.onBackPressed();
        }
    }

    private void finishWithSelection(int resultCode) {
        Intent data = new Intent();
        // The list is always attached, even when empty.
        data.putStringArrayListExtra("K_SA_SELECTED_IMAGES", selectedImages);
        setResult(resultCode, data);
        finish();
    }

    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a fresh ImageView that destroyItem removes again. Because the view
            // itself is returned, isViewFromObject can compare by identity.
            ImageView view = new ImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImageURI(images.get(position).getUri());
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
