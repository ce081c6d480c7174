/*
 * Draws a tutorial overlay that dims the screen, clears a circle over a target view, and places
 * tip or popup content with a bouncing arrow beside it. init builds the content and registers a
 * global layout listener. Each layout pass recomputes the highlight rectangle and posts
 * DismissRunnable to reveal or dismiss the view; when the rectangle has moved, it also recomputes
 * the content centre and lays out again. dispatchDraw picks a software or hardware path and draws
 * the dimming through a bitmap sized for that path before the children. AnimationRunnable shifts
 * content and arrow by animOffset to make them bounce, and show() tears everything down.
 */
package com.ixlevan.android.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.widget.RCTabView;

import java.lang.reflect.Field;

/**
 * A view class controls show/hide of the tutorial flow.
 */
public class TipView extends ViewGroup implements View.OnTouchListener,
		TutorialController {

	/**
	 * Notified at the end of show(), after the view has been detached and its bitmaps recycled.
	 */
	public interface TipCallback {
		public void onRelease();
	}

	private TipCallback callback;

	private LayoutChangeListener layoutListener;
	private Activity activity = null;
	private ViewTarget target = null;

	/**
	 * True while the overlay is revealed; hide() sets it before any animation, dismiss() and
	 * show() clear it, and hide() and dismiss() both check it so each change is reported to
	 * eventTrace once.
	 */
	private boolean visible = false;
	private boolean animated = true;
	private boolean dimOutside = true;
	private boolean dismissOnTouch = true;
	private boolean showArrow = true;

	/**
	 * Target bounds in window coordinates, padded by hotPadding: grown when hotZoomIn is set,
	 * shrunk otherwise.
	 */
	private Rect highlightRect;
	/**
	 * Highlight rectangle last used to place the content; onLayoutChanged compares against it so
	 * layout is only requested again when the target moved.
	 */
	private Rect lastRect;
	/**
	 * Created during field initialisation, before init runs; its stroke width is the Paint default
	 * of 0, so the radius subtraction in the circle helpers removes nothing.
	 */
	private Paint circlePaint = createPaint();
	/**
	 * Reused across frames and reset each time by drawOverlay.
	 */
	private Path clipPath = null;
	private View contentView;
	/**
	 * Centre point of the content view as computed by computeArrowPosition; onLayout adds
	 * animOffset to the vertical one.
	 */
	private int arrowX;
	private int arrowY;
	private int overlayColor = 0;
	/**
	 * Dim buffer sized to highlightRect for software canvases; hardwareBitmap is sized to the
	 * whole view for hardware canvases, and prepareBuffers keeps at most one of the two allocated.
	 */
	private Bitmap softBitmap = null;
	private BitmapDrawable arrowDown = null;
	private BitmapDrawable arrowUp = null;
	private Bitmap hardwareBitmap = null;
	/**
	 * Minimum gap in pixels used when clamping the content away from the left and right edges.
	 */
	private int horizontalMargin = 0;
	private int hotPadding = 0;
	private boolean hotZoomIn = false;

	private TutorialCallbacks eventTrace = null;
	private ViewAnimator animator = null;

	private Handler handler = null;
	private AnimationRunnable animationRunnable = null;
	/**
	 * Current bounce displacement in pixels, kept between -maxOffset and maxOffset by
	 * AnimationRunnable and added to both content and arrow positions.
	 */
	private int animOffset = 0;

	/**
	 * Milliseconds between bounce steps; dispatchDraw sets it to 100 on hardware canvases and 60
	 * on software ones.
	 */
	private int frameDelay = 60;
	/**
	 * Replaced in init by the tutorial_tip_animation_max_offset dimension.
	 */
	private int maxOffset = 10;
	/**
	 * True while animOffset counts up, false while it counts down.
	 */
	private boolean animDirection = false;

	private DismissRunnable dismissRunnable = new DismissRunnable();

	/**
	 * Last window focus state seen by onLayoutChanged; a change drops any DismissRunnable still
	 * pending before a new one is posted.
	 */
	private boolean windowFocused = true;

	/**
	 * Creates a TipView with the given event trace and, when the activity implements
	 * TutorialOverlay, adds it to that overlay's container; the view starts GONE and
	 * DismissRunnable later decides whether to reveal it.
	 */
	public static class TipViewBuilder {
		private Activity activity;
		private Fragment fragment;
		private TipItem tipItem;
		private TutorialCallbacks eventTrace;
		private TipView tipView;

		public TipViewBuilder(Activity activity, Fragment fragment,
				TipItem tipItem) {
			this.activity = activity;
			this.fragment = fragment;
			this.tipItem = tipItem;
		}

		public TipViewBuilder setEventTrace(TutorialCallbacks eventTrace) {
			this.eventTrace = eventTrace;
			return this;
		}

		public TipView build() {
			tipView = new TipView(activity, fragment, tipItem);
			tipView.setTipViewEventTrace(eventTrace);
			if (activity instanceof TutorialOverlay) {
				((TutorialOverlay) activity).getContainerView().addView(
						tipView);
			}
			return tipView;
		}
	}

	public TipView(Activity a, Fragment f, TipItem tipItem) {
		super(a);
		init(a, f, tipItem);
	}

	/**
	 * Releases the view: stops the bounce and any pending DismissRunnable, removes the layout
	 * listener, detaches from the overlay container, recycles both bitmaps and then notifies
	 * callback. Clearing visible first makes a later dismiss() report nothing.
	 */
	@SuppressLint("NewApi")
	@Override
	public void show() {
		visible = false;
		handler.removeCallbacks(animationRunnable);
		handler.removeCallbacks(dismissRunnable);

		// removeOnGlobalLayoutListener exists from API 16; older releases only offer the
		// deprecated removeGlobalOnLayoutListener with the same effect.
		if (Build.VERSION.SDK_INT >= 16) {
			getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		} else {
			getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}

		if (activity instanceof TutorialOverlay) {
			((TutorialOverlay) activity).getContainerView().removeView(this);
		}
		if (null != softBitmap && !softBitmap.isRecycled()) {
			softBitmap.recycle();
			softBitmap = null;
		}
		if (null != hardwareBitmap && !hardwareBitmap.isRecycled()) {
			hardwareBitmap.recycle();
			hardwareBitmap = null;
		}
		if (null != callback) {
			callback.onRelease();
		}
	}

	@Override
	public boolean isShowing() {
		return visible;
	}

	/**
	 * Reveals the overlay. Without animation it becomes visible at once; otherwise it becomes
	 * visible only when the animator reports the end, and only if dismiss() or show() has not
	 * cleared visible in the meantime.
	 */
	@Override
	public void hide() {
		if (!visible) {
			visible = true;
			if (isInstant()) {
				// The instant path reveals without starting the bounce loop.
				setVisibility(View.VISIBLE);
				if (eventTrace != null) {
					eventTrace.onFinish();
				}
			} else {
				animator.animateView(this, 400L,
						new ViewAnimator.AnimationEndListener() {
							@Override
							public void onAnimationEnd() {
								if (visible) {
									// Removing first keeps a single bounce loop running; its first
									// step comes 60 ms after the reveal.
									handler.removeCallbacks(animationRunnable);
									handler.postDelayed(animationRunnable,
											60L);
									setVisibility(View.VISIBLE);
									if (eventTrace != null)
										eventTrace.onFinish();
								}
							}
						});
			}
		}
	}

	private boolean isInstant() {
		return !animated;
	}

	/**
	 * Hides the overlay with GONE and reports onSkip; when already hidden nothing happens, so
	 * repeated calls from DismissRunnable report only once.
	 */
	@Override
	public void dismiss() {
		if (visible) {
			visible = false;
			setVisibility(View.GONE);
			if (eventTrace != null) {
				eventTrace.onSkip();
			}
		}
	}

	public void setTipViewEventTrace(TutorialCallbacks eventTrace) {
		this.eventTrace = eventTrace;
	}

	/**
	 * Reads arrows, margin and dim colour from resources, then builds content for one of two item
	 * kinds. A TipInfo resolves its text, padding and target by resource name and waits for the
	 * first layout to compute highlightRect; a PopupItem wraps a supplied target view and an
	 * inflated layout. The content is then added as a child, touch and layout listeners are
	 * attached, and the view starts GONE.
	 */
	@SuppressWarnings("deprecation")
	private void init(Activity a, Fragment f, TipItem tipItem) {
		activity = a;

		highlightRect = new Rect();
		lastRect = new Rect();

		animator = new ViewAnimatorImpl();

		Resources res = a.getResources();
		arrowDown = ((BitmapDrawable) res
				.getDrawable(R.drawable.tip_arrow_down));
		arrowUp = ((BitmapDrawable) res.getDrawable(R.drawable.tip_arrow_up));
		horizontalMargin = res
				.getDimensionPixelSize(R.dimen.tutorial_tip_horizontal_margin);
		overlayColor = res.getColor(R.color.tip_bg_color);
		if (tipItem instanceof TipInfo) {
			boolean dynamic_float_keypad_tip = false;

			int tipId;
			// getIdentifier looks up the string resource whose name is the item's text and returns
			// 0 when no such name exists.
			tipId = res.getIdentifier(tipItem.getText(), "string",
					a.getPackageName());
			// This one text's string is a format pattern, so it is filled with the company_name
			// string instead of being set by resource id.
			if ("device_contact_translate_to_cloud_tip".equals(tipItem
					.getText())) {
				dynamic_float_keypad_tip = true;
			}

			String dynamicText = "";
			// A failed lookup or format is logged rather than thrown, leaving dynamicText at its
			// initial value.
			try {
				if (dynamic_float_keypad_tip) {
					String tipFormat = getResources().getString(tipId);
					dynamicText = String.format(tipFormat,
							getResources().getString(R.string.company_name));
				}
			} catch (Throwable e) {
				Logger3.errorWithException(TipView.class.getSimpleName(), e);
			}

			// The hot padding is itself a dimension resource named by the item, converted to whole
			// pixels.
			hotPadding = res.getDimensionPixelSize(res.getIdentifier(
					tipItem.getHotPadding(), "dimen", a.getPackageName()));
			hotZoomIn = tipItem.isHotZoomIn();
			target = new ViewTarget(tipItem.getViewId(), a, f,
					tipItem.isFragment());

			TipContentLayout tipLayout = new TipContentLayout(a, null);
			if (dynamic_float_keypad_tip == false) {
				tipLayout.setTextResource(tipId);
			} else {
				tipLayout.setText(dynamicText);
			}
			tipLayout.setCloseListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (eventTrace != null) {
						eventTrace.onNext();
					}
				}
			});
			com.appdynamics.eumagent.runtime.g.a(tipLayout, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (eventTrace != null) {
						eventTrace.onPrevious();
					}
				}
			});
			contentView = tipLayout;

		} else if (tipItem instanceof PopupItem) {
			PopupItem item = (PopupItem) tipItem;
			target = new ViewTarget(item.getTargetView());
			contentView = new PopupContentLayout(a, item.getContentLayout());
			// Popup targets are given as views, so highlightRect is filled in now instead of
			// waiting for the first layout pass.
			updateHighlightRect();
		}
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		addView(contentView, lp);
		setOnTouchListener(this);
		layoutListener = new LayoutChangeListener();
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Hidden until DismissRunnable, posted from the first layout pass with a nonzero size,
		// decides to reveal it.
		setVisibility(View.GONE);
		visible = false;

		// Created on the constructing thread, so that thread's looper runs DismissRunnable and the
		// bounce steps.
		handler = new Handler();
		animationRunnable = new AnimationRunnable();
		animOffset = 0;
		maxOffset = res
				.getDimensionPixelSize(R.dimen.tutorial_tip_animation_max_offset);
	}

	/**
	 * Consumes touches outside highlightRect, or every touch when dimOutside is off, and returns
	 * false for touches inside it, leaving them unconsumed by this listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!dismissOnTouch && isShowing()) {
			dismiss();
			show();
			return true;
		} else if (!dimOutside
				|| !highlightRect.contains((int) event.getX(),
						(int) event.getY())) {
			return true;
		}
		return false;
	}

	private class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			// Forwards every global layout pass with the view's current size.
			TipView.this.onLayoutChanged(TipView.this.getWidth(),
					TipView.this.getHeight());
		}
	}

	/**
	 * Finds the centre for the content view. Horizontally it starts at the highlight's centre and
	 * is pushed inward when the content would come within horizontalMargin of an edge; the push
	 * adds another margin, leaving a gap of two margins. Example: view 1080 wide, content 600,
	 * margin 20, highlight centre 100: maxGap is -220, so x becomes 100 + 220 + 20 = 340 and the
	 * content spans 40 to 640. With centre 1000, overflow is -240 and x becomes 740, spanning 440
	 * to 1040.
	 */
	private void computeArrowPosition() {
		int contentHeight = contentView.getMeasuredHeight();
		int contentWidth = contentView.getMeasuredWidth();
		int hightlightRectCenterX = highlightRect.centerX();
		int highlightRectCenterY = highlightRect.centerY();

		int halfContentWidth = contentWidth >> 1;
		int halfContentHeight = contentHeight >> 1;

		int adjustedX = hightlightRectCenterX;
		int maxGap = hightlightRectCenterX - halfContentWidth - horizontalMargin;
		if (maxGap >= 0) {
			int overflow = getMeasuredWidth()
					- (halfContentWidth + hightlightRectCenterX + horizontalMargin);
			if (overflow <= 0) {
				adjustedX += overflow;
				adjustedX -= horizontalMargin;
			}
		} else {
			adjustedX -= maxGap;
			adjustedX += horizontalMargin;
		}

		// Content goes above the highlight when the highlight's centre lies in the lower half of
		// the view, and below it otherwise, each time leaving room for the arrow bitmap between
		// them.
		int adjustedY = 0;
		if (highlightRectCenterY > getMeasuredHeight() >> 1) {
			adjustedY = highlightRect.top - halfContentHeight
					- arrowDown.getIntrinsicHeight();
		} else {
			adjustedY = halfContentHeight + highlightRect.bottom
					+ arrowUp.getIntrinsicHeight();
		}

		arrowX = adjustedX;
		arrowY = adjustedY;
	}

	/**
	 * Clamping depends on this view's measured size, so the centre is recomputed whenever that
	 * size changes.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		computeArrowPosition();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Centres the content on arrowX and on arrowY plus the bounce offset. Halving with >> 1 drops
	 * an odd pixel, so a 301-pixel-wide child is laid out 300 wide.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int halfContentWidth = contentView.getMeasuredWidth() >> 1;
		int halfContentHeight = contentView.getMeasuredHeight() >> 1;
		int adjustedY = arrowY + animOffset;
		contentView.layout(arrowX - halfContentWidth, adjustedY
				- halfContentHeight, arrowX + halfContentWidth, adjustedY
				+ halfContentHeight);
	}

	/**
	 * Measures each child against this view's own specs; computeArrowPosition and onLayout then
	 * read the content's measured size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Draws the dim layer, the cleared circle and the arrow, then the children, so the tip content
	 * stays above the dimming. When the buffer for the chosen path is missing, because of a zero
	 * size or a failed allocation, only the children are drawn.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void dispatchDraw(Canvas canvas) {
		boolean isHardwareCanvas;
		// Canvas.isHardwareAccelerated is used only above API 28; older releases go through the
		// reflection check below.
		if (android.os.Build.VERSION.SDK_INT > 28) {
			isHardwareCanvas = canvas.isHardwareAccelerated();
		} else {
			isHardwareCanvas = isHardwareCanvas(canvas);
		}
		prepareBuffers(isHardwareCanvas);
		// Hardware path: a bitmap covering the whole view is filled with the dim colour, the
		// circle is erased at the highlight centre, the arrow is drawn into it, and the result is
		// drawn at this view's left and top.
		if (isHardwareCanvas) {
			frameDelay = 100;
			if (null == hardwareBitmap) {
				super.dispatchDraw(canvas);
				return;
			}
			canvas.save();
			clearBitmap(hardwareBitmap);
			if (dimOutside) {
				drawHighlightCircle(hardwareBitmap);
			}
			if (showArrow) {
				drawArrowOnto(hardwareBitmap);
			}
			canvas.drawBitmap(hardwareBitmap, getLeft(), getTop(), null);
			canvas.restore();
			super.dispatchDraw(canvas);
		} else {

			// Software path: the dim colour is painted straight onto the canvas outside
			// highlightRect, and the highlight-sized bitmap then fills the rectangle itself with a
			// dimmed frame around a clear circle.
			frameDelay = 60;
			if (null == softBitmap) {
				super.dispatchDraw(canvas);
				return;
			}
			drawOverlay(canvas);
			if (dimOutside) {
				drawSoftwareHighlight(canvas);
			}
			if (showArrow) {
				drawArrow(canvas);
			}
			super.dispatchDraw(canvas);
		}
	}

	// A canvas without a backing bitmap is treated as hardware accelerated.
	private boolean isHardwareCanvas(Canvas canvas) {
		Field field;
		// Any failure to read the field keeps this default, so the hardware path is chosen.
		boolean isHareware = true;
		try {
			Class<?> clazz = canvas.getClass();
			// When the canvas class directly extends Canvas, the field is looked up in Canvas
			// itself.
			Class<?> parent = clazz.getSuperclass();
			if (parent != null && parent.getName().equals(Canvas.class.getName())) {
				clazz = parent;
			}
			field = clazz.getDeclaredField("mBitmap");
			field.setAccessible(true);
			Bitmap bitmap = (Bitmap) field.get(canvas);
			isHareware = bitmap == null ? true : false;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return isHareware;
	}

	/**
	 * Runs on each global layout. It refreshes highlightRect and schedules DismissRunnable to
	 * decide visibility. Only when the rectangle differs from lastRect does it recompute the
	 * content centre and request layout; that check ends the cycle, since the requested layout
	 * calls this method again with an unchanged rectangle.
	 */
	private void onLayoutChanged(int width, int height) {
		if (width <= 0 || height <= 0) {
			// ignore invalid layout changes
			return;
		}

		updateHighlightRect();

		boolean hasFocus = activity.hasWindowFocus();
		if (hasFocus != windowFocused) {
			windowFocused = hasFocus;
			handler.removeCallbacks(dismissRunnable);
		}
		// A delay of 0 runs the visibility check on the handler's looper after the current layout
		// work returns.
		handler.postDelayed(dismissRunnable, 0);
		if (lastRect.top != highlightRect.top
				|| lastRect.left != highlightRect.left
				|| lastRect.bottom != highlightRect.bottom
				|| lastRect.right != highlightRect.right) {
			lastRect.set(highlightRect);
			computeArrowPosition();
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Converts the target's window position and measured size into highlightRect, growing it by
	 * hotPadding on each side when hotZoomIn is set and shrinking it otherwise.
	 */
	private void updateHighlightRect() {
		View view = target.getView();
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		int[] location = new int[2];
		view.getLocationInWindow(location);

		if (view instanceof RCTabView) {
			// Highlight the tab's top compound drawable instead of the whole tab.
			TextView textView = ((TextView) view
					.findViewById(R.id.tab_main_text));
			// Index 1 of getCompoundDrawables is the top drawable.
			Drawable dr = textView.getCompoundDrawables()[1];

			int drawableWidth = 0;
			int drawableHeight = 0;
			if (null != dr) {
				drawableWidth = dr.getBounds().width();
				drawableHeight = dr.getBounds().height();

				int offsetY = textView.getCompoundPaddingTop() / 2;

				// Example with tab at x 0 and y 500, width 200, top drawable 60 by 60, compound
				// top padding 40, hotPadding 10: left 0 - 10 + 70 = 60, top 490, right 0 + 10 +
				// 130 = 140, bottom 60 + 500 + 20 + 10 = 590.
				if (hotZoomIn) {
					highlightRect.set(location[0] - hotPadding
							+ (width - drawableWidth) / 2, location[1]
							- hotPadding, location[0] + hotPadding
							+ (drawableWidth + width) / 2, (drawableHeight
							+ location[1] + offsetY + hotPadding));
				} else {
					highlightRect.set(location[0] + hotPadding
							+ (width - drawableWidth) / 2, location[1]
							+ hotPadding, location[0] - hotPadding
							+ (drawableWidth + width) / 2, drawableHeight
							+ location[1] + offsetY - hotPadding);
				}
			} else {
				// Without a top drawable both drawable sizes stay 0, so the rectangle is just the
				// padding around the tab's top-centre point.
				if (hotZoomIn) {
					highlightRect.set(location[0] - hotPadding
							+ (width - drawableWidth) / 2, location[1]
							- hotPadding, location[0] + hotPadding
							+ (drawableWidth + width) / 2, drawableHeight
							+ location[1] + hotPadding);
				} else {
					highlightRect.set(location[0] + hotPadding
							+ (width - drawableWidth) / 2, location[1]
							+ hotPadding, location[0] - hotPadding
							+ (drawableWidth + width) / 2, drawableHeight
							+ location[1] - hotPadding);
				}
			}

		} else {
			if (hotZoomIn) {
				highlightRect.set(location[0] - hotPadding,
						location[1] - hotPadding, location[0] + width
								+ hotPadding, location[1] + height + hotPadding);
			} else {
				highlightRect.set(location[0] + hotPadding,
						location[1] + hotPadding, location[0] + width
								- hotPadding, location[1] + height - hotPadding);
			}
		}
	}

	/**
	 * Allocates the dim buffer that the current canvas type needs: highlightRect's size for
	 * software, the view's size for hardware. A buffer of the same size is reused and the other
	 * kind is recycled. A zero size leaves both buffers untouched, and a failed allocation leaves
	 * the field null rather than pointing at a recycled bitmap.
	 */
	private void prepareBuffers(boolean isHardwareCanvas) {
		if (!isHardwareCanvas) {
			int newBitmapWidth = highlightRect.width();
			int newBitmapHeight = highlightRect.height();
			if (newBitmapWidth == 0 || newBitmapHeight == 0) {
				return;
			}

			if (null != hardwareBitmap) {
				hardwareBitmap.recycle();
				hardwareBitmap = null;
			}

			if (null != softBitmap) {
				if (softBitmap.getWidth() == newBitmapWidth
						&& softBitmap.getHeight() == newBitmapHeight) {
					return;
				}
				softBitmap.recycle();
			}
			try {
				softBitmap = Bitmap.createBitmap(newBitmapWidth,
						newBitmapHeight, Bitmap.Config.ARGB_8888);
			} catch (Throwable e) {
				e.printStackTrace();
				if (softBitmap != null) {
					softBitmap = null;
				}
			}
		} else {
			int newBitmapWidth = getWidth();
			int newBitmapHeight = getHeight();
			if (newBitmapWidth == 0 || newBitmapHeight == 0) {
				return;
			}

			if (null != softBitmap) {
				softBitmap.recycle();
				softBitmap = null;
			}

			if (null != hardwareBitmap) {
				if (hardwareBitmap.getWidth() == newBitmapWidth
						&& hardwareBitmap.getHeight() == newBitmapHeight) {
					return;
				}
				hardwareBitmap.recycle();
			}
			try {
				hardwareBitmap = Bitmap.createBitmap(newBitmapWidth,
						newBitmapHeight, Bitmap.Config.ARGB_8888);
			} catch (Throwable e) {
				e.printStackTrace();
				if (hardwareBitmap != null) {
					hardwareBitmap = null;
				}
			}
		}
	}

	private Paint createPaint() {
		Paint p = new Paint();
		p.setColor(0);
		p.setAntiAlias(true);
		// Clear out the area behind where the circle is going to be rendered
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		return p;
	}

	/**
	 * Fills everything outside highlightRect with the dim colour, or the whole canvas when
	 * dimOutside is off; save and restore keep the DIFFERENCE clip from affecting the arrow and
	 * children drawn later.
	 */
	private void drawOverlay(Canvas canvas) {
		canvas.save();

		if (dimOutside) {
			if (clipPath == null) {
				clipPath = new Path();
			}
			clipPath.reset();
			clipPath.addRect(highlightRect.left, highlightRect.top,
					highlightRect.right, highlightRect.bottom,
					Path.Direction.CW);

			canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
		}
		canvas.drawColor(overlayColor, PorterDuff.Mode.SRC_OVER);
		canvas.restore();
	}

	/**
	 * Fills the buffer with the dim colour, not transparency, so each frame starts as a full dim
	 * layer before the circle is erased.
	 */
	private void clearBitmap(Bitmap bmp) {
		bmp.eraseColor(overlayColor);
	}

	/**
	 * Erases a circle into the highlight-sized bitmap, centred at half its width and half its
	 * height, with a radius of the smaller half minus the stroke width, then draws the bitmap at
	 * the rectangle's top-left. Example: a 200 by 120 rectangle gives a circle at (100, 60) with
	 * radius 60, leaving the corners dimmed.
	 */
	private void drawSoftwareHighlight(Canvas canvas) {

		canvas.save();
		// Resetting to the dim colour first removes the previous frame's circle.
		softBitmap.eraseColor(overlayColor);
		Canvas tmpCanvas = new Canvas(softBitmap);

		float cy = highlightRect.width() >> 1;
		float cx = highlightRect.height() >> 1;
		float radius = cy > cx ? cx : cy;
		radius -= circlePaint.getStrokeWidth();
		tmpCanvas.drawCircle(cy, cx, radius, circlePaint);

		canvas.drawBitmap(softBitmap, highlightRect.left, highlightRect.top,
				null);
		canvas.restore();
	}

	/**
	 * Uses the same radius as the software path, but centres the circle on highlightRect's centre
	 * because this bitmap covers the whole view.
	 */
	private void drawHighlightCircle(Bitmap hardwareBitmap) {
		Canvas bitmapCanvas = new Canvas(hardwareBitmap);
		float cy = highlightRect.width() >> 1;
		float cx = highlightRect.height() >> 1;
		float radius = cy > cx ? cx : cy;
		radius -= circlePaint.getStrokeWidth();
		bitmapCanvas.drawCircle(highlightRect.centerX(),
				highlightRect.centerY(), radius, circlePaint);
	}

	/**
	 * Draws the arrow 1 pixel below the highlight pointing up, or 1 pixel above it pointing down
	 * when the highlight's centre is in the lower half, matching the side computeArrowPosition
	 * chose for the content. It is centred on the highlight rather than clamped like the content,
	 * and moves by animOffset in step with it. The local arrowY is the bitmap's top edge, not the
	 * content-centre field of the same name.
	 */
	private void drawArrow(Canvas canvas) {
		BitmapDrawable d = arrowUp;
		int arrowY = highlightRect.bottom + 1;
		if (highlightRect.centerY() > getHeight() >> 1) {
			d = arrowDown;
			arrowY = highlightRect.top - arrowDown.getIntrinsicHeight() - 1;
		}
		arrowY += animOffset;
		canvas.drawBitmap(d.getBitmap(),
				highlightRect.centerX() - (d.getIntrinsicWidth() >> 1), arrowY,
				null);
	}

	private void drawArrowOnto(Bitmap bitmap) {
		drawArrow(new Canvas(bitmap));
	}

	/**
	 * Inflates the popup item's layout resource directly into itself.
	 */
	private class PopupContentLayout extends RelativeLayout {
		public PopupContentLayout(Context context, int contentLayout) {
			super(context, null);
			inflateLayout(context, contentLayout);
		}

		private void inflateLayout(Context context, int contentLayout) {
			inflate(context, contentLayout, this);
		}
	}

	/**
	 * Inflates the tip layout into itself and keeps its text view and close button for the setters
	 * below.
	 */
	private class TipContentLayout extends RelativeLayout {
		private TextView textView;
		private View closeButton;

		public TipContentLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			inflateViews(context);
		}

		private void inflateViews(Context context) {
			View rootView = inflate(context, R.layout.tip, this);
			textView = (TextView) rootView.findViewById(R.id.tvText);
			closeButton = rootView.findViewById(R.id.btnClose);
		}

		public void setTextResource(int resId) {
			textView.setText(resId);
		}

		public void setText(String dynamicText) {
			textView.setText(dynamicText);
		}

		public void setCloseListener(OnClickListener listener) {
			com.appdynamics.eumagent.runtime.g.a(closeButton, listener);
		}
	}

	/**
	 * Decides visibility after each layout: the overlay is dismissed while the target is not
	 * visible or the activity's window lacks focus, and is revealed through hide() otherwise. Both
	 * calls check visible, so repeated runs report each change once.
	 */
	private class DismissRunnable implements Runnable {
		@Override
		public void run() {
			if (!target.isVisible()) {
				dismiss();
			} else if (!activity.hasWindowFocus()) {
				dismiss();
			} else {
				hide();
			}
		}
	}

	/**
	 * Moves animOffset one pixel per step toward maxOffset or -maxOffset and turns around at each
	 * end. It then lays out and redraws so content and arrow follow, and reposts itself after
	 * frameDelay. With maxOffset 10 and frameDelay 60, a full cycle is 40 steps, about 2.4
	 * seconds. It keeps running until show() removes it.
	 */
	private class AnimationRunnable implements Runnable {

		@Override
		public void run() {
			if (animDirection) {
				if (animOffset < maxOffset) {
					animOffset++;
				}
				if (animOffset >= maxOffset) {
					animOffset = maxOffset;
					animDirection = false;
				}
			} else {
				if (animOffset > -maxOffset) {
					animOffset--;
				}
				if (animOffset <= -maxOffset) {
					animOffset = -maxOffset;
					animDirection = true;
				}
			}
			requestLayout();
			invalidate();
			handler.postDelayed(this, frameDelay);
		}

	}

}
