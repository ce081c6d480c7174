/*
 * Starts the image preview screen in view mode or pick mode. Both modes build the same intent. The
 * image source is stored in the shared ImageSourceCache under its key, and only that key travels
 * in the intent, together with the start position and a thumbnail size. Pick mode also passes the
 * current selection and starts the screen for a result with request code 1. It uses a
 * shared-element transition on API 21 and later when a view is given.
 */
package com.ixlevan.android.mms;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.ixlevan.android.DisplayConfig;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.imagepreview.ImagePreviewActivity;
import com.ixlevan.android.mms.loader.ImageSource;
import com.ixlevan.android.mms.loader.ImageSourceCache;

import java.util.ArrayList;

public class ImagePreviewLauncher {

    private ImagePreviewLauncher() {
    }

    private static Intent buildIntent(Context context, ImageSource imageSource, int position, View view) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        // Only the key is put in the intent, so the source object itself is handed over through
        // the cache.
        ImageSourceCache.getInstance().put(imageSource.getKey(), imageSource);
        intent.putExtra("K_S_IMAGE_SOURCE_ID", imageSource.getKey());
        intent.putExtra("K_I_START_POSITION", position);
        // The thumbnail size in pixels comes from the given view when there is one, and otherwise
        // from the default thumb dimensions.
        if (view != null) {
            intent.putExtra(DisplayConfig.thumbWidthKey, view.getWidth());
            intent.putExtra(DisplayConfig.thumbHeightKey, view.getHeight());
        } else {
            intent.putExtra(DisplayConfig.thumbWidthKey, context.getResources().getDimensionPixelSize(R.dimen.thumb_image_default_width));
            intent.putExtra(DisplayConfig.thumbHeightKey, context.getResources().getDimensionPixelSize(R.dimen.thumb_image_default_height));
        }
        return intent;
    }

    public static void openPreview(Activity activity, ImageSource imageSource, int position, View view) {
        // A negative position starts nothing.
        if (position >= 0) {
            Intent intent = buildIntent(activity, imageSource, position, view);
            intent.setAction(Intent.ACTION_VIEW);
            activity.startActivity(intent);
        }
    }

    public static void pickPreview(Activity activity, ImageSource imageSource, int position,
                                   ArrayList<String> selectedImages,
                                   View sharedView, boolean hasReceiver) {
        Intent intent = buildIntent(activity, imageSource, position, sharedView);
        intent.setAction(Intent.ACTION_PICK);
        intent.putStringArrayListExtra("K_SA_SELECTED_IMAGES", selectedImages);
        intent.putExtra("selector_has_receiver", hasReceiver);
        // makeSceneTransitionAnimation exists from API 21. The shared view's transition name pairs
        // it with a view of the same name on the target screen.
        if (Build.VERSION.SDK_INT >= 21 && sharedView != null) {
            ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(activity, sharedView, sharedView.getTransitionName());
            activity.startActivityForResult(intent, 1, activityOptions.toBundle());
        } else {
            activity.startActivityForResult(intent, 1);
        }
    }

}
