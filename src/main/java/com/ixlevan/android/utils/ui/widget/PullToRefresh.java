/*
 * Wraps a list inflated from a layout in a RelativeLayout that hides a pull-down header above it
 * and a pull-up footer below it with negative padding, and reveals them by scrolling itself while
 * the finger drags. Touches reach onListTouch through the listener given to the list's
 * setOutSideTouchListener, or reach onEmptyTouch through the empty indicator. Both keep a
 * three-sample history of Y values to pick a direction, move the header or footer, and on release
 * start a refresh or load that notifies a listener. pullState is the shared state machine: 0 idle,
 * 1 footer pulled far enough to load, 2 loading, 3 header pulled far enough to refresh, 4
 * refreshing. A loading phase ends through setDownRefreshed or setUpRefreshed, through a broadcast
 * result routed into messageHandler, or after 60 one-second timer ticks through the error path,
 * which completes two seconds later.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.ResourceIds;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.TimeFormatUtils;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the inflated layout as its single child; its own scrollY reveals the header when negative
 * and the footer when positive.
 */
public class PullToRefresh extends RelativeLayout {
    
    /**
     * onDownRefresh fires on release after the header was pulled past its full height (state 3),
     * and onUpLoad after the footer was pulled past its full height (state 1), each right after
     * the matching loading state is entered.
     */
    public interface RCRefreshOrLoadListener {
        public void onDownRefresh();
        
        public void onUpLoad();
    }
    
    /**
     * Fired from setDownErrorMessage and setUpErrorMessage, and only while a wrapping adapter
     * exists; both the 60-tick timeout and a -1 broadcast result lead here.
     */
    public interface RCRefreshOrLoadErrorListener {
        public void onDownRefreshError();
        
        public void onUpRefreshError();
    }
    
    /**
     * Fired at the end of setDownRefreshed or setUpRefreshed, after the state has already been
     * reset to 0 and the scroll cleared.
     */
    public interface RCRefreshOrLoadCompletedListener {
        public void onDownRefreshed();
        
        public void onUpRefreshed();
    }
    
    private RCRefreshOrLoadListener refreshListener;
    
    private RCRefreshOrLoadErrorListener errorListener;
    
    private RCRefreshOrLoadCompletedListener completedListener;
    
    // 循环计时器
    private ScheduledExecutorService timerExecutor;
    
    // 计时次数
    private int updateTimerTicks;
    
    // 下拉刷新箭头
    private ImageView downArrow;
    // 上拉加载箭头
    private ImageView upArrow;
    // 加载上拉箭头的的动画
    private Animation flipUpAnimation;
    // 加载下拉箭头的的动画
    private Animation flipDownAnimation;
    // 下刷新头
    private LinearLayout downHeader;
    // 上加载尾
    private LinearLayout upHeader;
    // 下刷新头文本
    private TextView downHeaderText;
    // 上加载尾文本
    private TextView upHeaderText;
    // 最近更新下刷新头文本
    private TextView downLastUpdatedText;
    // 下刷新头高度
    private int downHeaderHeight;
    // 上加载尾高度
    private int upHeaderHeight;
    
    // Touch开始时y坐标值
    private float touchStartY = 0;
    // 是否向上滑动
    private boolean pullUpMode;
    // 下拉刷新状态
    private int pullState = 0;
    
    // 列表模式
    private int listMode = 0;
    
    /**
     * Posts the scroll-back steps; it is created on the constructing thread, so the steps run on
     * that thread's looper.
     */
    private Handler uiHandler = new Handler();
    
    // 记录三个点的坐标，以便判断向上滑或向下滑
    private float[] touchHistory = {1.0F, 5.0F, 10.0F};
    
    /**
     * Only read by isUpPullAllowed; once setCannotPullUpToRefresh clears it, nothing in this class
     * sets it back to true.
     */
    private boolean pullUpEnabled = true;
    
    // 指示是否可以进行下拉或上拉操作
    private boolean pullEnabled = true;
    
    // 指示每次touch事件上滑与下滑的第几部
    private int gestureStep = 0;
    
    // 指示是否不刷新
    private boolean suppressRefresh = false;
    
    /**
     * Runs the delayed completions posted by finishDownPending and finishUpPending;
     * setDownRefreshed and setUpRefreshed remove any still queued one so it cannot fire after the
     * phase has ended.
     */
    private Handler delayHandler = new Handler();
    
    // 用来bottom情况下保存列表滑到底后额外的滚动尺寸
    private int bottomOffset = 0;
    
    /**
     * Read by the forwarding listener on every click, so clearing it, as release does, makes
     * clicks do nothing without touching the list.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    
    /**
     * Stored by the overridden setOnTouchListener and called after the internal pull handling on
     * the paths that do not return early; there its return value becomes the touch result.
     */
    private OnTouchListener userTouchListener;
    
    /**
     * Handed to the list in initView; setCalendarMode removes it again.
     */
    private View.OnTouchListener headerTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return onListTouch(view, event);
        }
    };
    
    /**
     * Attached to the empty indicator so pulls can still start when the list has no rows.
     */
    private View.OnTouchListener emptyTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return onEmptyTouch(view, event);
        }
    };
    
    /**
     * scrollUpStep reposts it every 10 ms until the header offset reaches 0.
     */
    private Runnable scrollUpRunnable = new Runnable() {
        
        @Override
        public void run() {
            scrollUpStep();
        }
    };
    
    /**
     * scrollDownStep reposts it every 10 ms until the footer offset reaches 0.
     */
    private Runnable scrollDownRunnable = new Runnable() {
        
        @Override
        public void run() {
            scrollDownStep();
        }
    };
    
    private RelativeLayout emptyIndicator;
    
    private RCMListView listView;
    
    /**
     * Rebuilt on every setAdapter call; holds the pending mark that the loading and error paths
     * change.
     */
    private PullToRefreshAdapter wrapperAdapter;
    
    /**
     * Registered in initView for the update-result action; it stays registered until
     * unregisterUpdateReceiver is called.
     */
    private RefreshControlUpdateReceiver updateReceiver;
    
    /**
     * Passes no attributes, so listMode falls back to 0 and no divider, selector or background is
     * applied.
     */
    public PullToRefresh(Context context) {
        this(context, null);
    }
    
    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }
    
    /**
     * Nulling the field makes repeat calls do nothing; Context.unregisterReceiver throws for a
     * receiver that is no longer registered.
     */
    public void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            getContext().unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
    }
    
    /**
     * The old wrapper first stops observing its inner adapter, so its changes no longer reach the
     * list. A null adapter still gets a wrapper, but the list is given null. resetState then
     * clears the pull state and jumps the header and footer back out of sight.
     */
    public void setAdapter(BaseAdapter adapt) {
        if (wrapperAdapter != null) {
            wrapperAdapter.detachWrappedAdapter();
        }
        wrapperAdapter = this.new PullToRefreshAdapter(adapt);
        
        if (adapt == null) {
            listView.setAdapter(null);
        }
        else {
            listView.setAdapter(wrapperAdapter);
        }
        
        resetState();
    }
    
    public RCMListView getListView() {
        return listView;
    }
    
    public void setTranscriptModeDisabled() {
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
    }
    
    public RelativeLayout getEmptyIndicator() {
        return emptyIndicator;
    }
    
    public void setSelection(int selection) {
        listView.setSelection(selection);
    }
    
    /**
     * Always leaves the list stacked from the top; if it already was, the brief switch to bottom
     * still forces the re-layout.
     */
    public void setStackToHeader() {
        ListView lst = getListView();
        
        if (lst != null) {
            // Toggle stackFromBottom to force a re-layout
            if (!lst.isStackFromBottom()) {
                lst.setStackFromBottom(true);
            }
            lst.setStackFromBottom(false);
        }
        
    }
    
    /**
     * The list gets one forwarding listener that reads the field at click time, so a later call
     * only swaps the stored target.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        g.a(this.listView, new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (PullToRefresh.this.itemClickListener != null) {
                    PullToRefresh.this.itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }
    
    /**
     * Returns false while no listener is stored, so the long press is not consumed.
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (PullToRefresh.this.itemLongClickListener == null) {
                    return false;
                }
                return PullToRefresh.this.itemLongClickListener.onItemLongClick(parent, view, position, id);
            }
        });
        
    }
    
    /**
     * Only acts in state 3 or 4, so calls at other times are ignored. It stops the one-second
     * timer, removes a still queued delayed completion, resets state and scroll, and then notifies
     * the completed listener.
     */
    public void setDownRefreshed() {
        if (pullState == 4 || 3 == pullState) {
            if (downRefreshedRunnable != null && delayHandler != null) {
                delayHandler.removeCallbacks(downRefreshedRunnable);
            }
            cancelTimer();
            resetState();
            if (completedListener != null) completedListener.onDownRefreshed();
        }
    }
    
    /**
     * shutdownNow cancels the further scheduled ticks; nulling the field lets each loading phase
     * start a fresh executor.
     */
    private void cancelTimer() {
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
    }
    
    /**
     * Counterpart of setDownRefreshed for the footer, acting only in state 1 or 2.
     */
    public void setUpRefreshed() {
        if (2 == pullState || 1 == pullState) {
            if (upRefreshedRunnable != null && delayHandler != null) {
                delayHandler.removeCallbacks(upRefreshedRunnable);
            }
            cancelTimer();
            resetState();
            if (completedListener != null) completedListener.onUpRefreshed();
        }
    }
    
    public void setOnRefreshListener(RCRefreshOrLoadListener listener) {
        this.refreshListener = listener;
    }
    
    public void setOnRefreshErrorListener(RCRefreshOrLoadErrorListener listener) {
        this.errorListener = listener;
    }
    
    public void setOnRefreshCompletedListener(RCRefreshOrLoadCompletedListener listener) {
        this.completedListener = listener;
    }
    
    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }
    
    public int getLastVisiblePosition() {
        return listView.getLastVisiblePosition();
    }
    
    /**
     * Drops the list, the wrapper, the timer, queued broadcast results and the refresh, error,
     * completed and item-click listeners; the receiver is left to unregisterUpdateReceiver. Most
     * public methods dereference listView, so they must not be called afterwards.
     */
    public void release() {
        listView = null;
        if (wrapperAdapter != null) {
            wrapperAdapter.detachWrappedAdapter();
            wrapperAdapter = null;
        }
        cancelTimer();
        if (messageHandler != null) {
            try {
                // A null token removes every queued callback and message of this handler; a
                // failure is logged and not rethrown.
                messageHandler.removeCallbacksAndMessages(null);
            }
            catch (Throwable e) {
                Logger3.errorWithStack("[RC]PullToRefreshBase",
                                "UIMessageHandler removeCallbacksAndMessages", e);
            }
            messageHandler = null;
        }
        refreshListener = null;
        errorListener = null;
        completedListener = null;
        itemClickListener = null;
    }
    
    /**
     * Enters state 4. A fresh single-thread executor posts a tick every second to a handler
     * created here, and the 60th tick sends the error path, so this must run on a thread with a
     * Looper. The scroll is then cut by the header height, e.g. a 150 px pull with a 60 px header
     * leaves an offset of 90. The header is hidden and the wrapper is marked down-pending.
     */
    public void setDownRefreshing() {
        // 启动下拉loading更新轮询,目前定义艾最长轮询耗时为1分钟，超时将显示超时消息
        Handler timerHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        updateTimerTicks++;
                        Logger2.info("[RC]PullToRefreshBase", "Timer of updating "
                                        + updateTimerTicks);
                        break;
                }
                // Compared with == so the error fires once, on the 60th tick; ticks go on until
                // cancelTimer stops the executor.
                if (updateTimerTicks == 60) {
                    setDownErrorMessage();
                }
                super.handleMessage(msg);
            }
        };
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                timerHandler.sendMessage(message);
            }
        };
        // Any earlier timer is stopped and the count set back to 0 before the new executor starts.
        cancelTimer();
        updateTimerTicks = 0;
        timerExecutor = Executors.newSingleThreadScheduledExecutor();
        timerExecutor.scheduleWithFixedDelay(task, 1000, 1000, TimeUnit.MILLISECONDS);
        
        pullState = 4;
        int offset = getUpScrollOffset();
        if (offset != 0) {
            setHeaderOffsetUp(offset - downHeaderHeight);
        }
        downHeader.setVisibility(View.INVISIBLE);
        if (wrapperAdapter != null) wrapperAdapter.setDownPending(true);
    }
    
    /**
     * Same as setDownRefreshing for the footer: state 2, timeout through setUpErrorMessage after
     * 60 ticks, scroll cut by the footer height, footer hidden and the wrapper marked up-pending.
     */
    public void setUpLoading() {
        // 启动上拉loading更新轮询
        Handler timerHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        updateTimerTicks++;
                        Logger2.info("[RC]PullToRefreshBase", "Timer of updating "
                                        + updateTimerTicks);
                        break;
                }
                if (updateTimerTicks == 60) {
                    setUpErrorMessage();
                }
                super.handleMessage(msg);
            }
        };
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                timerHandler.sendMessage(message);
            }
        };
        cancelTimer();
        updateTimerTicks = 0;
        timerExecutor = Executors.newSingleThreadScheduledExecutor();
        timerExecutor.scheduleWithFixedDelay(task, 1000, 1000, TimeUnit.MILLISECONDS);
        
        pullState = 2;
        int scrollOffset = getDownScrollOffset();
        if (scrollOffset != 0) {
            setHeaderOffsetDown(scrollOffset - upHeaderHeight);
        }
        
        upHeader.setVisibility(View.INVISIBLE);
        if (wrapperAdapter != null) wrapperAdapter.setUpPending(true);
    }
    
    /**
     * Only affects isUpPullAllowed; no method here turns it back on.
     */
    public void setCannotPullUpToRefresh() {
        pullUpEnabled = false;
    }
    
    public void setCannotPull() {
        pullEnabled = false;
    }
    
    public void setCanPull() {
        pullEnabled = true;
    }
    
    /**
     * Set by a broadcast result of -1 or one without extras, which stops a later 0 result from
     * completing the phase; resetState clears it.
     */
    public boolean isRefreshSuppressed() {
        return suppressRefresh;
    }
    
    /**
     * Same field as setCannotPull and setCanPull; when it is false a drag is still tracked and
     * consumed, but the header and footer are not moved.
     */
    public void setPullAbility(boolean able) {
        pullEnabled = able;
    }
    
    /**
     * Hides the text when the stored timestamp is 0, which getLastUpdatedTime returns for calendar
     * mode.
     */
    public void setLastUpdatedTime(TextView lastUpdatedText) {
        long lastTime = getLastUpdatedTime();
        if (0L != lastTime) {
            String text = TimeFormatUtils.formatTimestamp(lastTime);
            lastUpdatedText.setVisibility(View.VISIBLE);
            lastUpdatedText.setText(getContext().getString(R.string.refresh_control_header_last_updated) + " " + text);
        }
        else {
            lastUpdatedText.setVisibility(View.INVISIBLE);
        }
    }

    public ListAdapter getListAdapter() {
        return listView.getAdapter();
    }
    
    /**
     * Only in message mode: setAdapter must have run with a ResourceCursorAdapter, otherwise the
     * dereference or the cast throws. Other modes return null.
     */
    public Cursor getCursor() {
        if (listMode == 0) {
            return ((ResourceCursorAdapter) wrapperAdapter.getWrappedAdapter()).getCursor();
        }
        return null;
    }
    
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(listener);
    }
    
    public void setEmptyView(View view) {
        listView.setEmptyView(view);
    }
    
    /**
     * Does not call super, so this layout's own touches never reach the listener; it is called
     * from onListTouch and onEmptyTouch instead.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
        
    }
    
    /**
     * Inflates the list layout and reads optional styled attributes. It measures the header and
     * footer before any layout pass so their heights can become negative padding, builds the arrow
     * flip animations and registers the update receiver. The type attribute is matched against
     * three string resources to pick listMode, with 0 when it is absent or unknown.
     */
    private void initView(Context context, AttributeSet attrs) {
        
        View v = inflate(context, R.layout.text_messages_listview, null);
        setBackgroundResource(R.color.bg_update);
        
        Drawable divider = null;
        Drawable list_selector = null;
        Drawable list_background = null;
        String type = null;
        
        if (attrs != null) {
            final TypedArray a =
                            getContext().obtainStyledAttributes(attrs, ResourceIds.StyleableIds.attrGroup70);
            
            divider = a.getDrawable(2);
            list_selector = a.getDrawable(3);
            list_background = a.getDrawable(0);
            type = a.getString(4);
            // The values must be read before recycle hands the TypedArray back to the pool.
            a.recycle();
        }
        if (getContext().getString(R.string.refresh_control_type_messages).equals(type)) {
            listMode = 0;
        }
        else if (getContext().getString(R.string.refresh_control_type_call_log).equals(type)) {
            listMode = 1;
        }
        else if (getContext().getString(R.string.refresh_control_type_admin_call_log).equals(type)) {
            listMode = 2;
        }
        else {
            listMode = 0;
        }
        
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(v, params);
        
        downHeader = (LinearLayout) v.findViewById(R.id.pull_down_to_load);
        
        downHeaderText = (TextView) downHeader.findViewById(R.id.refresh_control_header_text);
        downLastUpdatedText = (TextView) downHeader.findViewById(R.id.refresh_control_bottom_text);
        downArrow = (ImageView) downHeader.findViewById(R.id.refresh_control_image);
        // Measured by hand because getHeight is still 0 before the first layout.
        measureHeader(downHeader);
        downHeaderHeight = downHeader.getMeasuredHeight();
        
        listView = (RCMListView) v.findViewById(R.id.text_messages_list);
        listView.setOutSideTouchListener(headerTouchListener);
        AndroidVersion.configureListView(listView, "[RC]PullToRefreshBase");
        listView.setStackFromBottom(false);
        
        if (divider != null) {
            listView.setDivider(divider);
        }
        
        if (list_selector != null) {
            listView.setSelector(list_selector);
        }
        
        if (list_background != null) {
            listView.setBackgroundDrawable(list_background);
        }
        
        emptyIndicator = (RelativeLayout) v.findViewById(R.id.no_content_indicator);
        emptyIndicator.setOnTouchListener(emptyTouchListener);
        TextView noMessagesIndicator = (TextView) v.findViewById(R.id.no_messages_indicator);
        
        upHeader = (LinearLayout) v.findViewById(R.id.refresh_control_up_layout);
        upHeaderText = (TextView) upHeader.findViewById(R.id.refresh_control_up_header_text);
        TextView upLastUpdatedText = (TextView) upHeader.findViewById(R.id.refresh_control_up_bottom_text);
        // The footer never shows a last-updated line.
        upLastUpdatedText.setVisibility(View.GONE);
        upArrow = (ImageView) upHeader.findViewById(R.id.refresh_control_up_image);
        measureHeader(upHeader);
        upHeaderHeight = upHeader.getMeasuredHeight();
        
        // Turns the arrow half a turn about its centre in 250 ms; fillAfter keeps it turned until
        // clearAnimation.
        flipUpAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);
        
        // Rotates from -180 back to 0, which undoes the turn left by flipUpAnimation.
        flipDownAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250);
        flipDownAnimation.setFillAfter(true);
        
        // Negative top and bottom padding push the header above and the footer below the visible
        // area; scrolling by up to their heights reveals them.
        setPadding(getPaddingLeft(), -downHeaderHeight, getPaddingRight(), -upHeaderHeight);
        
        updateReceiver = new RefreshControlUpdateReceiver();
        // Results that arrive here are ignored unless a loading phase is running and the MESSAGES
        // extra equals listMode.
        getContext().registerReceiver(updateReceiver, new IntentFilter("MANUAL_REFRESH_CONTROL_UPDATE_RESULT"));
        
        noMessagesIndicator.setVisibility(View.GONE);
        // Call-log modes show the recent-calls empty text; the other modes keep it hidden.
        if (listMode == 1 || listMode == 2) {
            noMessagesIndicator.setVisibility(View.VISIBLE);
            noMessagesIndicator.setText(R.string.recentCalls_empty);
        }
        // A cache color hint of 0 is transparent.
        getListView().setCacheColorHint(0);
        getListView().clearDisappearingChildren();
        
    }
    
    public void setCallLogMode() {
        listMode = 1;
    }
    
    public void setMessageMode() {
        listMode = 0;
    }
    
    public void setAdminCallLogMode() {
        listMode = 2;
    }
    
    /**
     * Calendar mode also detaches both internal touch listeners, so pulls are not tracked.
     * resetState and moveDownHeader hide or blank the header texts in this mode.
     */
    public void setCalendarMode() {
        listMode = 3;
        listView.setOutSideTouchListener(null);
        emptyIndicator.setOnTouchListener(null);
    }
    
    /**
     * A width spec built from size 0 gives UNSPECIFIED for MATCH_PARENT or WRAP_CONTENT. The
     * height is EXACTLY a positive fixed height, otherwise UNSPECIFIED, so the header takes its
     * natural height.
     */
    private void measureHeader(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        }
        else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
    
    public int getBottomOffset() {
        return bottomOffset;
    }
    
    /**
     * Called on every ACTION_DOWN. It stores the gap between the list's bottom and its last
     * visible child's bottom, e.g. 800 and 760 give 40, and keeps the old value when the list is
     * empty or the child is missing.
     */
    private void computeBottomOffset() {
        ListView lst = getListView();
        if (lst != null) {
            int lastPos = lst.getLastVisiblePosition();
            if (lastPos >= 0 && lastPos < lst.getCount()) {
                View child = lst.getChildAt(lastPos - lst.getFirstVisiblePosition());
                if (child != null) {
                    bottomOffset = lst.getBottom() - child.getBottom();
                }
            }
        }
    }
    
    /**
     * Drives a drag from the list. MOVE waits until a pull looks allowed and records the start Y,
     * then fixes a direction once (gestureStep goes from -1 to 0) and moves the header or footer,
     * consuming the event. UP and CANCEL reset the sentinels and, if the pull passed its
     * threshold, start the refresh or load before easing the scroll back.
     */
    private boolean onListTouch(View view, MotionEvent event) {
        boolean result = false;
        
        if (view != null && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // -1 marks the start Y and the gesture step as unset for the next drag.
                    resetTouchHistory();
                    touchStartY = -1;
                    gestureStep = -1;
                    // pullUpMode keeps its value from the last drag, so a plain tap still eases
                    // back whichever side was used last.
                    if (pullUpMode) {
                        if (1 == pullState) {
                            setUpLoading();
                            if (refreshListener != null) refreshListener.onUpLoad();
                        }
                        startScrollDownBack();
                    }
                    else {
                        if (3 == pullState) {
                            setDownRefreshing();
                            if (refreshListener != null) refreshListener.onDownRefresh();
                        }
                        startScrollUpBack();
                    }
                    break;
                case MotionEvent.ACTION_DOWN: {
                    // Taken at each finger down, before any movement.
                    computeBottomOffset();
                }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 如果是loading状态，就不需要进行move
                    if (pullState == 4 || pullState == 2) {
                        return result;
                    }
                    // The sample is added before the checks, so the direction tests already see
                    // this event.
                    recordTouch(event);
                    // 记录第一次y的值
                    if (!isUpPullAllowed() && !isDownPullAllowed() || touchStartY != -1) {
                        // The direction is fixed only once per drag; while gestureStep is -1 the
                        // list must be at the matching edge and moving that way.
                        if (isListAtBottom() && isMovingUp() && gestureStep == -1) {
                            pullUpMode = true;
                            gestureStep++;
                        }
                        if (isListAtTop() && isMovingDown() && gestureStep == -1) {
                            pullUpMode = false;
                            gestureStep++;
                        }
                        // With no start point or no direction yet, the event falls through to the
                        // user listener.
                        if (touchStartY == -1 || gestureStep == -1) {
                            
                            break;
                        }
                        if (pullEnabled) {
                            if (pullUpMode) {
                                moveUpHeader(event, touchStartY);
                            }
                            else {
                                moveDownHeader(event, touchStartY);
                            }
                        }
                        
                        // Returned even when pullEnabled is false, so the drag is consumed either
                        // way.
                        return true;
                    }
                    // 开始滑动
                    else {
                        // First allowed move: all three history slots end up equal to the start Y,
                        // since recordTouch already wrote it into the last slot.
                        touchStartY = event.getY();
                        for (int i = 0; i < 2; i++) {
                            touchHistory[i] = touchStartY;
                        }
                        // Not consumed, so the list still scrolls on this first event.
                        return result;
                    }
                // Handled like ACTION_UP, so an interrupted drag still starts its pull or eases
                // back.
                case MotionEvent.ACTION_CANCEL:
                    resetTouchHistory();
                    touchStartY = -1;
                    gestureStep = -1;
                    if (pullUpMode) {
                        if (1 == pullState) {
                            setUpLoading();
                            if (refreshListener != null) refreshListener.onUpLoad();
                        }
                        startScrollDownBack();
                    }
                    else {
                        if (3 == pullState) {
                            setDownRefreshing();
                            if (refreshListener != null) refreshListener.onDownRefresh();
                        }
                        startScrollUpBack();
                    }
                    break;
                
                default:
                    break;
            }
            // Reached by DOWN, UP, CANCEL, other actions and MOVE events that broke out; the
            // listener's result is returned.
            if (userTouchListener != null) {
                result = userTouchListener.onTouch(view, event);
            }
            
        }
        
        return result;
    }
    
    /**
     * Handles drags over the empty indicator, where there is no list edge to check, so direction
     * alone picks pull-up or pull-down. It consumes ACTION_DOWN so the rest of the gesture arrives
     * here, and it clears the list highlight.
     */
    private boolean onEmptyTouch(View view, MotionEvent event) {
        boolean result = true;
        if (view != null && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (userTouchListener != null) {
                        userTouchListener.onTouch(view, event);
                    }
                    if (listView != null) {
                        listView.setHighlighted(false);
                    }
                    return result;
                case MotionEvent.ACTION_UP:
                    resetTouchHistory();
                    touchStartY = -1;
                    gestureStep = -1;
                    if (pullUpMode) {
                        if (1 == pullState) {
                            setUpLoading();
                            if (refreshListener != null) refreshListener.onUpLoad();
                        }
                        startScrollDownBack();
                    }
                    else {
                        if (3 == pullState) {
                            setDownRefreshing();
                            if (refreshListener != null) refreshListener.onDownRefresh();
                        }
                        startScrollUpBack();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Unlike onListTouch, the sample is recorded before the loading check.
                    recordTouch(event);
                    // 如果是loading状态，就不需要进行move
                    if (pullState == 4 || pullState == 2) {
                        return false;
                    }
                    // 记录第一次y的值
                    if (!isUpPullAllowed() && !isDownPullAllowed() || touchStartY != -1) {
                        // The move that fixes the direction is consumed without moving anything;
                        // the header or footer follows from the next move.
                        if (isMovingUp() && gestureStep == -1) {
                            pullUpMode = true;
                            gestureStep++;
                            return result;
                        }
                        if (isMovingDown() && gestureStep == -1) {
                            pullUpMode = false;
                            gestureStep++;
                            return result;
                        }
                        if (touchStartY == -1 || gestureStep == -1) {
                            break;
                        }
                        if (pullEnabled) {
                            if (pullUpMode) {
                                moveUpHeader(event, touchStartY);
                                return result;
                            }
                            else {
                                moveDownHeader(event, touchStartY);
                            }
                        }
                        
                        return result;
                    }
                    else
                    // 开始滑动
                    {
                        touchStartY = event.getY();
                        for (int i = 0; i < 2; i++) {
                            touchHistory[i] = touchStartY;
                        }
                        // Returns false on the first move here too.
                        return false;
                    }
                
                default:
                    break;
            }
            // The user listener's result is only used on these fall-through paths; without a
            // listener it is false.
            result = userTouchListener != null ? userTouchListener.onTouch(view, event) : false;
        }
        else {
            result = false;
        }
        return result;
    }
    
    /**
     * Returns to state 0 with the touch sentinels unset, restores the header and footer texts for
     * listMode, clears the arrow rotations and jumps the scroll to 0. The last-updated line is
     * refreshed only after a down pull. Clearing the down-pending mark sets the wrapper's single
     * pending state to normal, so it clears an up-pending mark too.
     */
    private void resetState() {
        suppressRefresh = false;
        pullState = 0;
        resetTouchHistory();
        touchStartY = -1;
        gestureStep = -1;
        
        downHeader.setVisibility(View.VISIBLE);
        if (listMode != 3) {
            downHeaderText.setText(R.string.refresh_control_header_pull_down_to_update);
        }
        downArrow.clearAnimation();
        upHeader.setVisibility(View.VISIBLE);
        switch (listMode) {
            case 0:
                upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_messages);
                break;
            case 1:
                upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_calllog);
                break;
            case 2:
                upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_calllog);
                break;
            case 3:
                upHeaderText.setText("");
                break;
            default:
                upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_messages);
                break;
        }
        
        upArrow.clearAnimation();
        if(!pullUpMode){
        	setLastUpdatedText(downLastUpdatedText, getLastUpdatedTime());
        }
        // Jumps without the eased scroll-back, so any header or footer still showing vanishes at
        // once.
        setHeaderOffsetUp(0);
        if (wrapperAdapter != null) {
        	wrapperAdapter.setDownPending(false);
        	// With no rows, the list is scrolled back to its first position.
        	if(wrapperAdapter.getCount() <= 0){
        		listView.smoothScrollToPosition(0);
        	}
        }
    }
    
    /**
     * The offset is the average of the last three Y samples minus the start, floored at 0; e.g.
     * start 100 and samples 200, 210, 220 give 110. Past the header height it switches to state 3
     * (release to update) and flips the arrow; back within it, it returns to 0 and flips the arrow
     * back. State 4 is never changed here.
     */
    private void moveDownHeader(MotionEvent event, float startPos) {
        int offset;
        int dis;
        
        dis = (int) Math.max((averageOf(touchHistory) - startPos), 0f);
        offset = dis;
        setHeaderOffsetUp(offset);
        
        // 如果手指是向下移动，down状态为非刷新状态，
        // 如果该headerView完全露出
        if (3 != pullState && 4 != pullState && offset - downHeaderHeight > 0) {
            pullState = 3; // down手势添加
            if (listMode == 3) {
                downHeaderText.setVisibility(View.INVISIBLE);
            }
            else {
                downHeaderText.setVisibility(View.VISIBLE);
                downHeaderText.setText(R.string.refresh_control_header_release_to_update);
            }
            downArrow.clearAnimation();
            downArrow.startAnimation(flipUpAnimation);
        }
        
        // 如果手指是向上移动,down状态为松开刷新,并且headerView的头部被遮挡，仍然处于刷新状态
        if (0 != pullState && 4 != pullState && offset - downHeaderHeight <= 0) {
            pullState = 0;// down手势添加
            if (listMode == 3) {
                downHeaderText.setVisibility(View.INVISIBLE);
            }
            else {
                downHeaderText.setVisibility(View.VISIBLE);
                downHeaderText.setText(R.string.refresh_control_header_pull_down_to_update);
            }
            downArrow.clearAnimation();
            downArrow.startAnimation(flipDownAnimation);
        }
        // Rewritten on every move, so the text stays current during the drag.
        setLastUpdatedText(downLastUpdatedText, getLastUpdatedTime());
    }
    
    /**
     * Mirror of moveDownHeader for the footer. The offset is the start minus the sample average,
     * e.g. start 500 and samples 430, 420, 410 give 80. Above the footer height it enters state 1,
     * at or below it returns to 0, and state 2 is left alone.
     */
    private void moveUpHeader(MotionEvent event, float startPos) {
        int offset, dis;
        dis = (int) Math.max(startPos - averageOf(touchHistory), 0);
        offset = dis;
        setHeaderOffsetDown(offset);
        // 手指向下移动，up状态为非刷新状态，
        if (1 != pullState && 2 != pullState && offset - upHeaderHeight > 0) {
            pullState = 1; // up手势添加
            upHeaderText.setVisibility(View.VISIBLE);
            switch (listMode) {
                case 0:
                    upHeaderText.setText(R.string.refresh_control_header_release_to_load_messages);
                    break;
                case 1:
                    upHeaderText.setText(R.string.refresh_control_header_release_to_load_calllog);
                    break;
                case 2:
                    upHeaderText.setText(R.string.refresh_control_header_release_to_load_calllog);
                    break;
                case 3:
                    upHeaderText.setText("");
                    break;
                default:
                    upHeaderText.setText(R.string.refresh_control_header_release_to_load_messages);
                    break;
            }
            upArrow.clearAnimation();
            upArrow.startAnimation(flipUpAnimation);
        }
        // 手指是向上移动,up状态为松开加载,并且headerView的头部被遮挡，还是通过刷新状态
        if (0 != pullState && 2 != pullState && offset - upHeaderHeight <= 0) {
            pullState = 0; // up手势添加
            upHeaderText.setVisibility(View.VISIBLE);
            switch (listMode) {
                case 0:
                    upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_messages);
                    break;
                case 1:
                    upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_calllog);
                    break;
                case 2:
                    upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_calllog);
                    break;
                case 3:
                    upHeaderText.setText("");
                    break;
                default:
                    upHeaderText.setText(R.string.refresh_control_header_pull_up_to_load_messages);
                    break;
            }
            upArrow.clearAnimation();
            upArrow.startAnimation(flipDownAnimation);
        }
    }
    
    /**
     * A positive offset scrolls the content down to reveal the header hidden by the negative top
     * padding.
     */
    private void setHeaderOffsetUp(int offset) {
        scrollTo(0, -offset);
    }
    
    /**
     * A positive offset scrolls the content up to reveal the footer hidden by the negative bottom
     * padding.
     */
    private void setHeaderOffsetDown(int offset) {
        scrollTo(0, offset);
    }
    
    /**
     * 获取向上滚动的尺寸，它是向上滚动容器控件距离顶部的距离的负数
     */
    private int getUpScrollOffset() {
        return -getScrollY();
    }
    
    /**
     * 向下滚动尺寸
     */
    private int getDownScrollOffset() {
        return getScrollY();
    }
    
    /**
     * Used on touchHistory to smooth the latest three samples; the array length is fixed at 3, so
     * the division is never by zero.
     */
    private float averageOf(float[] Y_tmp) {
        float average = 0;
        for (int i = 0; i < Y_tmp.length; i++) {
            average += Y_tmp[i];
        }
        return average / Y_tmp.length;
    }
    
    /**
     * Zero is the unset marker that isMovingUp and isMovingDown reject, so after a reset no
     * direction is reported until the history fills again.
     */
    private void resetTouchHistory() {
        for (int i = 0; i < touchHistory.length; i++) {
            touchHistory[i] = 0;
        }
    }
    
    /**
     * Shifts the older samples left and writes the newest into the last slot, e.g. [10, 20, 30]
     * with y 40 becomes [20, 30, 40].
     */
    private void recordTouch(MotionEvent event) {
        System.arraycopy(touchHistory, 1, touchHistory, 0, touchHistory.length - 1);
        float y = event.getY();
        touchHistory[touchHistory.length - 1] = y;
    }
    
    /**
     * Needs no refresh running, a downward move and the list at its top.
     */
    private boolean isDownPullAllowed() {
        boolean result = false;
        
        if (pullState != 4 && isMovingDown() && isListAtTop()) {
            result = true;
        }
        return result;
    }
    
    /**
     * Needs up pulls enabled, no load running, the list at its bottom and an upward move.
     */
    private boolean isUpPullAllowed() {
        return pullUpEnabled && pullState != 2 && isListAtBottom() && isMovingUp();
    }
    
    /*
     * 判断绘图区域是否在窗口顶部
     */
    private boolean isListAtTop() {
        boolean result = false;
        // An empty list counts as at top. Otherwise the first visible row must be position 0 and
        // its top must not be above the list's top.
        if (listView.getCount() == 0) {
            result = true;
        }
        else {
            if (listView.getFirstVisiblePosition() == 0 && listView.getChildCount() >= 1) {
                View firstVisibleChild = listView.getChildAt(0);
                if (firstVisibleChild != null) {
                    // 第一个元素显示部分是不是大于了整个控件可以显示的部分
                    result = firstVisibleChild.getTop() < listView.getTop() ? false : true;
                }
            }
        }
        return result;
    }
    
    /**
     * 判断绘图区域是否在窗口底部
     */
    private boolean isListAtBottom() {
        boolean result = false;
        
        if (this.listView.getCount() == 2) {
            // 第一步判断ItemView的数量
            result = true;
        }
        else {
            // The last child's bottom is compared with the list height only when the last adapter
            // row is visible.
            if (this.listView.getLastVisiblePosition() == this.listView.getCount() - 1) {
                int childCount = this.listView.getChildCount();
                if (childCount >= 1) {
                    // 第二步判断最后一个View是不是完全显示在窗口内部
                    View lastVisibleChild = this.listView.getChildAt(childCount - 1);
                    if (lastVisibleChild != null) {
                        // 最后一个child的bottom小于了列表的bottom，表示在上拉过程中可以隐藏
                        result = lastVisibleChild.getBottom() > this.listView.getHeight() ? false : true;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * 判断touche事件是否向下滑
     */
    private boolean isMovingDown() {
        // Y grows downward on screen, so a larger later Y is a downward finger move. Both ends
        // must be set (non-zero) and differ by more than 10 px, e.g. [100, 105, 115] counts and
        // [100, 105, 108] does not.
        return touchHistory[0] != 0
                        && touchHistory[touchHistory.length - 1] != 0
                        && Math.abs(touchHistory[0] - touchHistory[touchHistory.length - 1]) > 10
                        && touchHistory[0] < touchHistory[(touchHistory.length - 1)];
    }
    
    /**
     * 判断touch事件是否向上滑
     */
    private boolean isMovingUp() {
        // The same test in the opposite order, e.g. [300, 290, 280] is an upward move.
        return touchHistory[0] != 0
                        && touchHistory[touchHistory.length - 1] != 0
                        && Math.abs(touchHistory[0] - touchHistory[touchHistory.length - 1]) > 10
                        && touchHistory[0] > touchHistory[touchHistory.length - 1];
    }
    
    private void startScrollUpBack() {
        // Posted, so the first step runs on a later turn of the looper and not inside the current
        // touch event.
        uiHandler.post(scrollUpRunnable);
    }
    
    private void startScrollDownBack() {
        uiHandler.post(scrollDownRunnable);
    }
    
    /**
     * Halves the shown height every 10 ms, keeping the larger half: 100 becomes 50, 25, 13, 7, 4,
     * 2, then 1 is under 2 and snaps to 0, which stops the reposting. A negative offset snaps to 0
     * at once.
     */
    private void scrollUpStep() {
        int offset = getUpScrollOffset();
        if (offset != 0) {
            int newOffset = offset - offset / 2;
            setHeaderOffsetUp(newOffset < 2 ? 0 : newOffset);
            uiHandler.postDelayed(scrollUpRunnable, 10);
        }
    }
    
    /**
     * The same halving for the footer offset, ending at 0.
     */
    private void scrollDownStep() {
        
        int offset = getDownScrollOffset();
        if (offset != 0) {
            int newOffset = offset - offset / 2;
            setHeaderOffsetDown((newOffset < 2 ? 0 : newOffset));
            uiHandler.postDelayed(scrollDownRunnable, 10);
        }
    }

    /**
     * Finishes the down-pending mark, which schedules setDownRefreshed two seconds later, then
     * notifies the error listener; with no wrapper neither happens.
     */
    public void setDownErrorMessage() {
        if (wrapperAdapter != null) {
        	wrapperAdapter.finishDownPending();
            if (errorListener != null)
                errorListener.onDownRefreshError();
        }
    }
    
    /**
     * Counterpart of setDownErrorMessage, scheduling setUpRefreshed through finishUpPending.
     */
    public void setUpErrorMessage() {
        if (wrapperAdapter != null)
        {
        	wrapperAdapter.finishUpPending();    
            if (errorListener != null)
                errorListener.onUpRefreshError();
        }
    }
    
    /**
     * Shows the last-updated label followed by the formatted time, or hides the view when the
     * timestamp is 0.
     */
    private void setLastUpdatedText(TextView lastUpdatedText, long lastTime) {
        if (0L != lastTime) {
            String text = TimeFormatUtils.formatTimestamp(lastTime);
            lastUpdatedText.setVisibility(View.VISIBLE);
            lastUpdatedText.setText(getContext().getString(R.string.refresh_control_header_last_updated) + " " + text);
        }
        else {
            lastUpdatedText.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * 监听手动更新刷数据
     *
     */
    private class RefreshControlUpdateReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a running refresh (4) or load (2) reacts. A missing bundle leaves the result at
            // -1 and skips the mode check, and a bundle whose MESSAGES extra differs from listMode
            // is ignored.
            if (4 == pullState || 2 == pullState) {
                Bundle bundle = intent.getExtras();
                int result = -1;
                if (bundle != null) {
                    result = bundle.getInt("MANUAL_REFRESH_CONTROL_UPDATE_RESULT", -1);
                    int modeIndex = bundle.getInt("MESSAGES", -1);
                    // 不是自己的广播不予理会
                    if (listMode != modeIndex) {
                        return;
                    }
                }
                // -1 marks failure: it sets suppressRefresh so a later 0 cannot complete this
                // phase, and the handler routes it into the error path.
                if (result == -1) {
                    suppressRefresh = true;
                }
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(result);
                }
            }
        }
    }
    
    /**
     * Turns a result code into the end of the current phase: -1 goes to the error path for the
     * running direction, and 0 completes it unless suppressed; other codes are ignored.
     * dispatchMessage is overridden without calling super, so posted Runnables would not run on
     * this handler.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    if (2 == pullState) {
                        setUpErrorMessage();
                    }
                    if (4 == pullState) {
                        setDownErrorMessage();
                    }
                    break;
                case 0:
                    if (2 == pullState && !suppressRefresh) {
                        setUpRefreshed();
                    }
                    if (4 == pullState && !suppressRefresh) {
                        setDownRefreshed();
                    }
                    break;
            }
        }
    };
    
    /**
     * Posted by finishUpPending with a two-second delay; setUpRefreshed removes it again.
     */
    private Runnable upRefreshedRunnable = new Runnable() {
        public void run() {
            setUpRefreshed();
        };
    };
    
    /**
     * Posted by finishDownPending with a two-second delay; setDownRefreshed removes it again.
     */
    private Runnable downRefreshedRunnable = new Runnable() {
        public void run() {
            setDownRefreshed();
        };
    };
    
    public static void sendUpdateResult(Context context, int result) {
        broadcastUpdateResult(context, 0);
    }
    
    /**
     * Sends the update-result action with result -1 and the given mode as the MESSAGES extra, so a
     * loading receiver whose listMode equals that mode treats it as a failure.
     */
    public static void broadcastUpdateResult(Context context, int mode) {
        context.sendBroadcast(new Intent("MANUAL_REFRESH_CONTROL_UPDATE_RESULT")
            .putExtra("MANUAL_REFRESH_CONTROL_UPDATE_RESULT", -1).putExtra(
                            "MESSAGES", mode));
    }
    
    /**
     * Reads the stored sync time for the current list mode; modes without a case, such as
     * calendar, return 0.
     */
    protected long getLastUpdatedTime() {
        long res = 0L;
        switch (listMode) {
            case 0:
                res = RcmProviderHelper.getMessagesLastSyncTimestamp(getContext());
                break;
            case 1:
                res = RcmProviderHelper.getCallLogLastSyncTimestamp(getContext());
                break;
            case 2:
                res = RcmProviderHelper.getAdminCallLogLastSyncTimestamp(getContext());
                break;
        }
        // Timestamps in the future are clamped to now.
        if (res > System.currentTimeMillis())
            res = System.currentTimeMillis();
        return res;
    }
    
    public int getPullState() {
        return pullState;
    }
    
    /**
     * Forwards the list's calls to the wrapped adapter and re-raises its change events through
     * AdapterSetObserver, so the list refreshes when the inner data changes. It also carries one
     * pendingState shared by both directions, which loading sets and the finish methods move to
     * idle.
     */
    private class PullToRefreshAdapter extends BaseAdapter implements OnClickListener {
        
        private AdapterSetObserver dataObserver;
        
        private BaseAdapter wrappedAdapter;
        
        private final int idleState = -1;
        
        private final int normalState = 0;
        
        private final int downPendingState = 1;
        
        private final int upPendingState = 2;

        /**
         * 用于在网络异常情况下，上拉和下拉界面持续一段时间，标识它的状态
         */
        private int pendingState = normalState;
        
        /**
         * A null adapter leaves no observer registered, and getCount then returns 0.
         */
        public PullToRefreshAdapter(BaseAdapter pullAdapter) {
            detachWrappedAdapter();
            if (pullAdapter != null) {
                dataObserver = new AdapterSetObserver();
                pullAdapter.registerDataSetObserver(dataObserver);
                wrappedAdapter = pullAdapter;
            }
        }
        
        /**
         * false resets the mark to normal, whichever direction was pending.
         */
        public void setDownPending(boolean doRefresh) {
            if (doRefresh) {
            	pendingState = downPendingState;
            }
            else {
            	pendingState = normalState;
            }
            notifyDataSetChanged();
        }
        
        
        public void setUpPending(boolean doLoading) {
            if (doLoading) {
            	pendingState = upPendingState;
            }
            else {
            	pendingState = normalState;
            }
            notifyDataSetChanged();
        }
        
        public BaseAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }
        
        /**
         * Unregisters the same observer the constructor registered; afterwards the count becomes
         * 0.
         */
        public void detachWrappedAdapter() {
            if (wrappedAdapter != null) {
                wrappedAdapter.unregisterDataSetObserver(dataObserver);
                wrappedAdapter = null;
            }
        }
        
        @Override
        public boolean isEnabled(int position) {
            return wrappedAdapter == null ? false : wrappedAdapter.isEnabled(position);
        }
        
        @Override
        public int getCount() {
            return wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
        }
        
        @Override
        public int getViewTypeCount() {
            return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() + 1 : 1;
        }
        
        @Override
        public int getItemViewType(int position) {
            return wrappedAdapter == null ? 0 : wrappedAdapter.getItemViewType(position);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return wrappedAdapter.getView(position, convertView, parent);
            
        }
        
        @Override
        public Object getItem(int position) {
            return wrappedAdapter == null ? null : wrappedAdapter.getItem(position);
        }
        
        @Override
        public long getItemId(int position) {
            return wrappedAdapter == null ? 0 : wrappedAdapter.getItemId(position);
        }
        
        /**
         * Only acts while the down-pending mark is set: it moves to idle and schedules
         * setDownRefreshed two seconds later, so a repeated error does not schedule it twice.
         */
        public void finishDownPending() {
            if (downPendingState == pendingState)
            {
                pendingState = idleState;
                notifyDataSetChanged();
                delayHandler.postDelayed(downRefreshedRunnable, 2000);                
            }
        }

        /**
         * Same as finishDownPending for the up-pending mark and upRefreshedRunnable.
         */
        public void finishUpPending() {

            if (upPendingState == pendingState)
            {
                pendingState = idleState;
                notifyDataSetChanged();
                delayHandler.postDelayed(upRefreshedRunnable, 2000);                
            }
        }        
        
        @Override
        public void onClick(View v) {
            if (v != null && idleState == listMode) {
                switch (v.getId()) {
                    case R.id.refresh_control_header:
                    {
                        setDownPending(false);
                        g.a(v, (View.OnClickListener) null);
                        pullState = 0;
                        break;
                    }
                    case R.id.refresh_control_up_layout:
                    {
                        setUpPending(false);
                        g.a(v, (View.OnClickListener) null);
                        pullState = 0;
                        break;
                    }
                }
            }
        }
        
        /**
         * Clears the list highlight whenever the inner data changes or is invalidated, then passes
         * the event on to the list.
         */
        private class AdapterSetObserver extends DataSetObserver {
            @Override
            public void onChanged() {
            	if(getListView() != null){
            		getListView().setHighlighted(false);
            	}
                notifyDataSetChanged();
            }
            
            @Override
            public void onInvalidated() {
            	if(getListView() != null){
            		getListView().setHighlighted(false);
            	}
                notifyDataSetInvalidated();
            }
        }
    }
    
}
