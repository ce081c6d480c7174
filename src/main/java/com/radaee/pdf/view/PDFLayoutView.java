/*
 * An Android view that shows a PDF Document through a swappable PDFLayout (vertical, horizontal or
 * dual-page) and turns touch input into dragging, pinch zoom, double-tap zoom and flings. PDFOpen
 * stores the document and listener, then PDFSetView builds a layout, opens it on the document and
 * sizes it to the view. onDraw hands painting to the layout and then overlays an optional
 * scroll-bar bitmap. Touches go first to the gesture and single-finger handler, then to the pinch
 * handler, with mStatus as the shared mode. Each touch shows the scroll bar and reschedules a
 * background task that later slides it out on the UI thread.
 */
package com.radaee.pdf.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.view.PDFLayout;
import com.radaee.view.PDFLayoutDual;
import com.radaee.view.PDFLayoutHorz;
import com.radaee.view.PDFLayoutVert;
import com.radaee.view.VPage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PDFLayoutView extends View implements PDFLayout.LayoutListener
{
	/**
	 * Values of mStatus: STA_NONE routes events to gestures and dragging, STA_ZOOM means a
	 * two-finger pinch is in progress.
	 */
	protected static final int STA_NONE = 0;
	protected static final int STA_ZOOM = 1;
	/**
	 * Scroll-bar slide durations in milliseconds, compared with System.currentTimeMillis
	 * differences in drawScrollBar.
	 */
	private static final int OPEN_ANIMATION_LENGTH = 150;
	private static final int CLOSE_ANIMATION_LENGTH = 200;
	/**
	 * Seconds after the latest touch before the scroll bar starts sliding out.
	 */
	public static final int CLOSE_DELAY_IN_SECONDS = 2;

	public  interface IPDFViewerEvents
	{

		void onPageChanged(int pageno, int pagesCount);

		void onSingleTap(MotionEvent e);

		void onLongPressed(int pageno, float x, float y);

		void onScrollStarted();
	}

	/**
	 * Pending format for the next layout; PDFSetView applies it only if it differs from ALPHA_8
	 * and then resets it, so it reaches one layout only.
	 */
	protected Bitmap.Config mBmpFormat = Bitmap.Config.ALPHA_8;
	protected PDFLayout mLayout;
	protected GestureDetector mGesture;
	protected int mStatus = STA_NONE;

	/**
	 * Finger position at ACTION_DOWN, or the pinch midpoint, paired with the layout offset at that
	 * moment; a drag sets the offset to the start offset minus the finger's travel.
	 */
	private float mHoldX;
	private float mHoldY;
	private int mHoldDocx;
	private int mHoldDocy;
	/**
	 * Finger distance and zoom at pinch start; the new zoom is mZoomScale * current distance /
	 * mZoomDis0, so zoom 1 with fingers moving from 200 to 300 px apart gives 1.5.
	 */
	private float mZoomDis0;
	private float mZoomScale;
	/**
	 * Document position under the pinch midpoint, passed to every vZoomSet so that point stays
	 * under the fingers.
	 */
	private PDFLayout.PDFPos mZoomPos;
	private int mPageno = 0;
	/**
	 * Position saved on configuration change and restored once the view has a size, in
	 * onSizeChanged or PDFSetView.
	 */
	protected PDFLayout.PDFPos mConfigurationChangedPos = null;
	protected PDFLayout.PDFPos mTapPos = null;
	/**
	 * Set when a pinch ends and cleared by OnTimer once vZoomEnd reports true; while set, onDraw
	 * tells the layout it is zooming.
	 */
	private boolean mZooming = false;
	private Bitmap mScrollBtm;
	private Paint mPaint = new Paint();
	private Handler mHandler = new Handler();
	private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture mScrollScheduledFuture;
	/**
	 * True during a single-finger drag; onFling only acts while it is set.
	 */
	private boolean mHold = false;
	private long mStartOpenAnimationTime;
	private long mStartCloseAnimationTime;
	private boolean mShowScroll;
	private Document mDoc = null;
	private IPDFViewerEvents mListener;
	private int mPagesCount;

	public PDFLayoutView(Context context)
	{
		super(context);
		mGesture = new GestureDetector(context, new PDFGestureListener());
		setBackgroundColor(Global.readerViewBgColor);
	}

	public PDFLayoutView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mGesture = new GestureDetector(context, new PDFGestureListener());
		setBackgroundColor(Global.readerViewBgColor);
	}

	/**
	 * Only double-tap and fling report consumption; the other callbacks return false so
	 * onTouchNone still gets the raw events for dragging.
	 */
	class PDFGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		public boolean onDown(MotionEvent e)
		{
			return false;
		}
		/**
		 * The fling starts from the offset captured at ACTION_DOWN plus the total finger travel
		 * between the two events.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean ret = false;
			if( mLayout != null &&  mStatus == STA_NONE && mHold)
			{
				float tx = e2.getX() - e1.getX();
				float ty = e2.getY() - e1.getY();
				ret = mLayout.vFling(mHoldDocx, mHoldDocy, tx, ty, velocityX, velocityY);
			}
			return ret;
		}
		public void onLongPress(MotionEvent e)
		{
			if (mLayout != null)
			{
				// Reports the page last announced by the layout, with view coordinates of the
				// press.
				mListener.onLongPressed(mPageno, e.getX(), e.getY());
			}
		}
		
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}
		
		public void onShowPress(MotionEvent e)
		{			
		}
		
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}
		
		public boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}
		
		/**
		 * Acts on the UP of the second tap: a zoom of exactly 1 becomes 2 around the tapped point,
		 * and any other zoom returns to 1.
		 */
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			boolean ret = false;
			if( mLayout == null )
			{
			}
			else if( mStatus == STA_NONE )
			{
				if (e.getActionMasked() == MotionEvent.ACTION_UP)
				{
					float scale;
					ret = true;
					mLayout.vZoomStart();
					scale = mLayout.vGetZoom();
					mLayout.vZoomSet((int)e.getX(),(int)e.getY(),mLayout.vGetPos((int)e.getX(),(int)e.getY()), scale == 1 ? 2 : 1);
					mLayout.vZoomConfirmed();
					invalidate();
				}
			}
			return ret;
		}
		
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (mLayout != null)
			{
				// The new PDFPos is replaced at once; what is kept is the document position at the
				// view's top-left corner, restored at the next resize.
				mTapPos = mLayout.new PDFPos();
				mTapPos = mLayout.vGetPos(0,0);
			}
			mListener.onSingleTap(e);
			return false;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The layout is only resized to a positive size; a zero size keeps the old layout size.
		if( mLayout == null || w<=0 || h<=0 )
			return;
		mLayout.vResize(w,h);
		if( mTapPos != null )
		{
			mLayout.vSetPos(0,0,mTapPos);
			mTapPos = null;
			invalidate();
		}
		if( mConfigurationChangedPos != null )
		{
			// Zoom is reset to 1 around the view centre before the saved position is applied, so
			// it is restored at base zoom.
			mLayout.vZoomSet(mLayout.vGetWidth()/2, mLayout.vGetHeight()/2, mLayout.vGetPos(0, 0), 1);
			mPageno = mConfigurationChangedPos.pageno;
			mLayout.vSetPos(0,0,mConfigurationChangedPos);
			mConfigurationChangedPos = null;
			invalidate();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if( mLayout != null )
		{
			// The pageno set here is lost when vGetPos replaces the object; the saved value comes
			// from the top-left position.
			mConfigurationChangedPos = mLayout.new PDFPos();
			mConfigurationChangedPos.pageno = mPageno;
			mConfigurationChangedPos = mLayout.vGetPos(0,0);
		}
	}
	
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mLayout != null)
		{
			boolean isZooming = mZooming || mStatus == STA_ZOOM;
			mLayout.vDraw(canvas, isZooming);
			drawScrollBar(canvas);
		}
	}

	private void drawScrollBar(Canvas canvas)
	{
		if (mScrollBtm != null)
		{
			// The bar is drawn at x = width - sx + dx, so dx = sx puts it off screen and dx = 0
			// fully in; 75 ms into the 150 ms open slide gives dx = sx/2.
			int sx = mScrollBtm.getWidth() * 2;
			boolean anim = false;
			float dx = 0;
			float openAnimElapsed = System.currentTimeMillis() - mStartOpenAnimationTime;
			float closeAnimElapsed = System.currentTimeMillis() - mStartCloseAnimationTime;
			// The close slide is checked second, so it overrides the open slide when both are
			// running.
			if (mShowScroll || closeAnimElapsed < CLOSE_ANIMATION_LENGTH)
			{
				if (openAnimElapsed < OPEN_ANIMATION_LENGTH){
					dx = (OPEN_ANIMATION_LENGTH - openAnimElapsed) / OPEN_ANIMATION_LENGTH * sx;
					anim = true;
				}

				if(closeAnimElapsed < CLOSE_ANIMATION_LENGTH){
					dx = (closeAnimElapsed / CLOSE_ANIMATION_LENGTH * sx);
					anim = true;
				}

				canvas.drawBitmap(mScrollBtm, getWidth() - sx + dx, getScrollCurrentPosition(), mPaint);
				// Keeps requesting frames until the slide finishes.
				if (anim)
					invalidate();
			}
		}
	}


	private float getScrollCurrentPosition()
	{
		float docHeight = getDocHeight();
		if (docHeight == 0)
			return 0;
		// Maps the scroll offset onto the free track: view height 1000, bitmap 100, offset 2500 of
		// 5000 gives 900 * 0.5 = 450.
		return (getHeight() - mScrollBtm.getHeight()) * (mLayout.vGetY() / docHeight);
	}

	private float getDocHeight()
	{
		// Without a document this returns 1; otherwise it is the scrollable height, total layout
		// height minus view height.
		float result = 1;
		if (mDoc != null)
			result = mLayout.vGetTHeight() - getHeight();
		return result;
	}

	private boolean onTouchNone(MotionEvent e)
	{
		boolean ret = false;
		if( mStatus == STA_NONE )
		{
			// Events the detector consumes, such as a double tap, skip drag handling.
			if( mGesture.onTouchEvent(e) )ret = true;
			else
			{
				switch (e.getActionMasked()) 
				{
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger switches to pinch mode, recording the midpoint, the position
					// under it, the finger distance and the current zoom.
					if (e.getPointerCount() >= 2)
					{
						float dx, dy;
						mStatus = STA_ZOOM;
						mHoldX = (e.getX(0) + e.getX(1)) / 2;
						mHoldY = (e.getY(0) + e.getY(1)) / 2;
						mZoomPos = mLayout.vGetPos((int)mHoldX, (int)mHoldY);
						dx = (e.getX(0) - e.getX(1));
						dy = (e.getY(0) - e.getY(1));
						mZoomDis0 = Global.sqrtf(dx * dx + dy * dy);
						mZoomScale = mLayout.vGetZoom();
						mStatus = STA_ZOOM;
						mLayout.vZoomStart();
					}
					break;
				case MotionEvent.ACTION_DOWN:
					mHoldX = e.getX();
					mHoldY = e.getY();
					mHoldDocx = mLayout.vGetX();
					mHoldDocy = mLayout.vGetY();
					// Stops any running fling so the drag starts from a still offset.
					mLayout.vScrollAbort();
					invalidate();
					mHold = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mHold)
					{
						mLayout.vSetX((int) (mHoldDocx + mHoldX - e.getX()));
						mLayout.vSetY((int) (mHoldDocy + mHoldY - e.getY()));
						invalidate();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if( mHold )
					{
						mLayout.vSetX((int)(mHoldDocx + mHoldX - e.getX()));
						mLayout.vSetY((int)(mHoldDocy + mHoldY - e.getY()));
						invalidate();
						mLayout.vMoveEnd();
						mHold = false;
					}
					break;
				default:
					break;
				}
				// Every event reaching the switch counts as consumed, including ignored actions.
				ret = true;
			}
		}
		return ret;
	}

	private boolean onTouchZoom(MotionEvent e)
	{
		boolean ret = false;
		if( mStatus == STA_ZOOM )
		{
			switch (e.getActionMasked()) 
			{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				// The pinch ends only when exactly two pointers are present; the final scale is
				// applied and then confirmed to the layout.
				if (mStatus == STA_ZOOM && e.getPointerCount() == 2) 
				{
					float dx = e.getX(0) - e.getX(1);
					float dy = e.getY(0) - e.getY(1);
					float dis = Global.sqrtf(dx * dx + dy * dy);
					mLayout.vZoomSet((int)mHoldX, (int)mHoldY, mZoomPos, mZoomScale * dis / mZoomDis0);
					mHoldX = -10000;
					mHoldY = -10000;
					mStatus = STA_NONE;
					// Lets OnTimer keep calling vZoomEnd until the layout finishes the zoom.
					mZooming = true;
					mLayout.vZoomConfirmed();
					invalidate();
					mHold = false;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mStatus == STA_ZOOM && e.getPointerCount() >= 2)
				{
					float dx = e.getX(0) - e.getX(1);
					float dy = e.getY(0) - e.getY(1);
					float dis = Global.sqrtf(dx * dx + dy * dy);
					mLayout.vZoomSet((int)mHoldX, (int)mHoldY, mZoomPos, mZoomScale * dis / mZoomDis0);				
					invalidate();
				}
				break;
			default:
				break;
			}
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Without a layout the event is not consumed; otherwise it is always reported as consumed.
		boolean ret = true;
		if (mLayout == null)ret = false;
		else
		{
			initScrollWhenTouch();
			if( onTouchNone(e) )ret = true;
			else if( onTouchZoom(e) )ret = true;
		}
		return ret;
	}

	private void initScrollWhenTouch()
	{
		// The open slide restarts only when the bar is hidden; touches while it is visible just
		// extend its time.
		if (!mShowScroll)
		{
			mStartOpenAnimationTime = System.currentTimeMillis();
			invalidate();
		}

		mShowScroll = true;
		mListener.onScrollStarted();
		// Cancelling the previous task means only the latest touch's timer hides the bar.
		if (mScrollScheduledFuture != null)
			mScrollScheduledFuture.cancel(true);

		mScrollScheduledFuture = mExecutor.schedule(new Runnable(){
			@Override
			public void run()
			{
				// The task runs on the executor thread, so the state change and invalidate are
				// posted to the UI thread.
				mHandler.post(new Runnable(){
					@Override
					public void run()
					{
						mShowScroll = false;
						mStartCloseAnimationTime = System.currentTimeMillis();
						invalidate();
					}
				});
			}
		}, CLOSE_DELAY_IN_SECONDS, TimeUnit.SECONDS);
	}

	@Override
	public void computeScroll()
	{
		// While the layout reports an active scroll, each frame requests another.
		if( mLayout == null || !mLayout.vScrollCompute() )return;
		invalidate();
	}

	public void PDFSetView(int def_view)
	{
		PDFLayout.PDFPos pos = null;
		// The current top-left position is carried over into the new layout.
		if( mLayout != null ) pos = mLayout.vGetPos(0,0);
		PDFClose();
		switch( def_view )
		{
			// Any value other than 1, 3, 4 or 6 gives the vertical layout.
			default:
			{
				// vertical
				this.mLayout = new PDFLayoutVert(getContext());
				break;
			}
			case 1:
			{
				// horizontal
				this.mLayout = new PDFLayoutHorz(getContext());
				break;
			}
			case 3:
			{
				// dual pages, no cover page
				PDFLayoutDual layout = new PDFLayoutDual(getContext());
				// One flag per page, all false here and all true in case 4; mDoc must already be
				// set.
				boolean[] cont = new boolean[mDoc.GetPageCount()];
				for(int i = 0; i < cont.length; i++)cont[i] = false;
				layout.vSetLayoutPara(null, cont, Global.rtol, false);
				this.mLayout = layout;
				break;
			}
			case 4:
			{
				// dual pages with cover page
				PDFLayoutDual layout = new PDFLayoutDual(getContext());
				boolean[] cont = new boolean[mDoc.GetPageCount()];
				for(int i = 0; i < cont.length; i++)cont[i] = true;
				layout.vSetLayoutPara(null, cont, Global.rtol, false);
				this.mLayout = layout;				
				break;
			}
			case 6:
			{
				PDFLayoutDual layout = new PDFLayoutDual(getContext());
				layout.vSetLayoutPara(null, null, Global.rtol, false);
				this.mLayout = layout;
				break;
			}
		}
		// Stored globally, so the next PDFOpen uses the same mode.
		Global.def_view = def_view;
		this.mLayout.vOpen(mDoc, this);
		if( this.mBmpFormat != Bitmap.Config.ALPHA_8 )
		{
			this.mLayout.vSetBmpFormat(this.mBmpFormat);
			this.mBmpFormat = Bitmap.Config.ALPHA_8;
		}
		// Before the view is measured, sizing and position restore are left to onSizeChanged.
		if( getWidth() > 0 && getHeight() > 0 )
		{
			this.mLayout.vResize(getWidth(), getHeight());
			if (mConfigurationChangedPos != null)
			{
				mLayout.vSetPos(0, 0, mConfigurationChangedPos);
				mConfigurationChangedPos = null;
				invalidate();
			}
			else if (pos != null)
			{
				mLayout.vSetPos(0, 0, pos);
				mLayout.vMoveEnd();
			}
		}
		invalidate();
	}

	public void PDFOpen(Document doc, IPDFViewerEvents observer, int vSbar)
	{
		this.mDoc = doc;
		this.mListener = observer;
		// mDoc is set first because PDFSetView reads its page count in the dual modes.
		PDFSetView(Global.def_view);
		mPagesCount = mDoc.GetPageCount();

		// vSbar is a drawable resource id; 0 leaves mScrollBtm null and drawScrollBar draws
		// nothing.
		if (vSbar != 0)
			mScrollBtm = BitmapFactory.decodeResource(getResources(), vSbar);
	}

	public void PDFClose()
	{
		if( mLayout != null )
		{
			mLayout.vClose();
			mLayout = null;
			this.mStatus = STA_NONE;
			this.mZooming = false;
			// -1 until the next layout reports a page through OnPageChanged.
			this.mPageno = -1;
		}
	}

	@Override
	public void OnPageChanged(int pageno)
	{
		mPageno = pageno;
        // The total is the page count read in PDFOpen.
        mListener.onPageChanged(mPageno, mPagesCount);
	}

	@Override
	public void OnPageDisplayed(Canvas canvas, VPage vpage)
	{
	}
	
	@Override
	public void OnPageRendered(int pageno)
	{
		invalidate();
	}

	@Override
	public void OnCacheRendered(int pageno) {

	}

	@Override
	public void OnFound(boolean found) {
		if( found )invalidate();
	}

	@Override
	public void OnTimer()
	{
		// Called by the layout; finishes a pending zoom after a pinch.
		if( mLayout != null && mZooming )
		{
			if( mLayout.vZoomEnd() )
			{
				mZooming = false;
				invalidate();
			}
		}
	}	

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The executor shut down on detach is replaced so the hide timer can be scheduled again.
		if (mExecutor.isShutdown())
			mExecutor = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// After shutdown no new hide tasks can be scheduled until the view is attached again.
		mExecutor.shutdown();
		super.onDetachedFromWindow();
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Closes the layout if one is still open.
		PDFClose();
		super.finalize();
	}
}
