/*
 * Helpers for previews built on Fresco's SimpleDraweeView. They check whether an image is in
 * Fresco's memory or disk cache, set a view's layout size, and build a zoom transition. The
 * transition moves and scales the end view from the start view's on-screen rectangle to its own.
 * The helpers share no state, and createTransitionAnimator needs both views laid out, since it
 * reads their visible rectangles.
 */
package com.ixlevan.android.mms.imagepreview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;

public class ImagePreviewUtils {

    private ImagePreviewUtils() {
    }

    /**
     * Verify if Image is currently cached: in bitmap memory cache or disk cache (ignore local images)
     *
     * @param uri Image uri
     * @return true if cached
     */
    public static boolean isCached(Uri uri) {
        // Starts true, so a file-scheme uri counts as cached without consulting the pipeline.
        // Other schemes turn it false only when neither the memory check nor the synchronous disk
        // check finds the uri, and the disk check can block the calling thread.
        boolean cached = true;
        // Just local uri is enough, no more check required
        if (!"file".equals(uri.getScheme())) {
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            if (!imagePipeline.isInBitmapMemoryCache(uri) && !imagePipeline.isInDiskCacheSync(uri)) {
                cached = false;
            }
        }
        return cached;
    }

    public static void setSize(SimpleDraweeView view, int width, int height) {
        // Edits the view's existing LayoutParams, so the view must already have them; passing them
        // back through setLayoutParams makes the new size take effect.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static Animator createTransitionAnimator(SimpleDraweeView start, SimpleDraweeView end) {
        Rect startBounds = new Rect();
        Rect endBounds = new Rect();
        Point offset = new Point();

        float startScale;

        start.getGlobalVisibleRect(startBounds);
        end.getGlobalVisibleRect(endBounds, offset);
        // Subtracting the end view's global offset from both rectangles expresses them relative to
        // the same origin, the frame in which the X and Y animations below move the end view.
        startBounds.offset(-offset.x, -offset.y);
        endBounds.offset(-offset.x, -offset.y);

        // Example: an end view of 1000x500 (aspect 2) and a thumbnail of 200x200 (aspect 1) take
        // the first branch. startScale is 200/500 = 0.4, startWidth is 400, and deltaWidth is 100.
        // The start rect widens to 400x200, centred on the thumbnail, which matches the end view
        // drawn at 0.4 scale.
        float startAspect = endBounds.width() / (float) endBounds.height();
        float finalAspect = startBounds.width() / (float) startBounds.height();
        if (startAspect > finalAspect) {
            // Extend start bounds horizontally
            startScale = startBounds.height() / (float) endBounds.height();
            float startWidth = startScale * endBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            startScale = startBounds.width() / (float) endBounds.width();
            float startHeight = startScale * endBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
        // With the pivot at the top-left corner, scaling grows from the animated X/Y position, so
        // startBounds.left and top are the corner of the scaled view.
        end.setPivotX(0);
        end.setPivotY(0);

        AnimatorSet animator = new AnimatorSet();
        // All four animations run together: position goes from the widened start rect to the end
        // rect, and scale goes from startScale to 1. The set lasts 200 ms and slows toward its
        // end.
        animator
                .play(ObjectAnimator.ofFloat(end, View.X, startBounds.left, endBounds.left))
                .with(ObjectAnimator.ofFloat(end, View.Y, startBounds.top, endBounds.top))
                .with(ObjectAnimator.ofFloat(end, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(end, View.SCALE_Y, startScale, 1f));
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }
}
