/*
 * Wraps a ListView in a vertical layout that turns an over-pull at either end of the list into an
 * operation: a pull up at the bottom starts a refresh, and a pull down at the top starts a load.
 * Move events on the list feed a three-sample Y history. Once the list sits at an end and the
 * finger moves far enough, the whole layout is scrolled by the averaged distance, and the state
 * moves from idle to armed. Releasing while armed starts the operation, tells the listener and
 * arms a one-second tick timer. A result broadcast ends the operation, and success resets at once.
 * Failure, from an error broadcast or from the timer reaching 60 ticks, marks the adapter wrapper
 * as errored and resets two seconds later.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.ResourceIds;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.TimeFormatUtils;

import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PullDownUpRefresh extends LinearLayout {
    private static final String LOG_TAG = "[RC]PullDownUpRefresh";

    /**
     * Callbacks fired from handleTouch on release of an armed pull, right after the refresh or
     * load state has been entered.
     */
    public interface RCRefreshOrLoadListener {

        /**
         * Fired after a bottom pull past the header height is released.
         */
        public void onUpRefresh();

        /**
         * Fired after a top pull past the footer height is released.
         */
        public void onDownRefresh();
    }

    /**
     * Fired by setErrorMessage or setLoadErrorMessage, whether the cause is an error broadcast or
     * the 60-tick timeout.
     */
    public interface RCRefreshOrLoadErrorListener {

        public void onUpRefreshError();

        public void onDownRefreshError();
    }

    /**
     * Fired by setUpRefreshed or setDownRefreshed, either at once on a success broadcast or two
     * seconds after an error.
     */
    public interface RCRefreshOrLoadCompletedListener {

        public void onUpRefreshed();

        public void onDownRefreshed();
    }

    /**
     * -1 and 0 also serve as the message codes and broadcast status values that refreshHandler
     * switches on, meaning failure and success. The state field itself only takes the values 0 to
     * 4.
     */
    private static final int PULL_DOWN_UP_REFRESH_ERROR_STATE = -1;

    private static final int PULL_DOWN_UP_REFRESH_IDLE_STATE = 0;

    /**
     * Bottom pull is past the header height, so releasing now starts the refresh.
     */
    private static final int PULL_DOWN_UP_REFRESH_ON_PULL_STATE = 1;

    /**
     * A bottom-pull refresh is running, as set by setRefreshing; while this or the loading state
     * holds, move events are passed to the list.
     */
    private static final int PULL_DOWN_UP_REFRESH_NOT_LOADING_STATE = 2;

    /**
     * Top pull is past the footer height, so releasing now starts the load.
     */
    private static final int PULL_DOWN_UP_REFRESH_ON_LOAD_STATE = 3;

    /**
     * A top-pull load is running, as set by setLoading.
     */
    private static final int PULL_DOWN_UP_REFRESH_LOADING_STATE = 4;

    private ListView listView;

    /**
     * Y of the event that anchored the current pull; -1 means no anchor yet.
     */
    private float touchStartY = 0;

    private int state = PULL_DOWN_UP_REFRESH_IDLE_STATE;

    /**
     * Direction of the current pull; it also decides which scroll-back animation runs on release.
     */
    private boolean pullingUp;

    private Handler handler = new Handler();

    /**
     * Last three move Y values, oldest first; a 0 entry counts as an empty slot in the swipe
     * tests.
     */
    private float[] touchHistory = {1, 5, 10};

    /**
     * -1 until a direction is chosen in a gesture, then 0, so later moves in the same gesture
     * cannot flip pullingUp.
     */
    private int swipeDirection = 0;

    /**
     * Carries the two-second delayed completion posted after an error.
     */
    private Handler hideHandler = new Handler();

    /**
     * Caller's listener, consulted from handleTouch for events the pull logic does not return
     * early on.
     */
    private OnTouchListener onTouchListener;

    private RCRefreshOrLoadListener refreshListener;

    private RCRefreshOrLoadErrorListener refreshErrorListener;

    private RCRefreshOrLoadCompletedListener refreshCompletedListener;

    private AdapterView.OnItemClickListener onItemClickListener;

    private LinearLayout upHeaderLayout;

    private LinearLayout downFooterLayout;

    /**
     * Measured in initView; used as the arming threshold and as the negative bottom padding.
     */
    private int upHeaderHeight;

    /**
     * Measured from the footer in initView; used as the top-pull threshold and as the negative top
     * padding.
     */
    private int downHeaderHeight;

    private TextView upHeaderText;

    private TextView downHeaderText;

    private TextView upBottomText;

    private ImageView upArrowImage;

    private ImageView downArrowImage;

    /**
     * Turns an arrow 0 to 180 degrees when a pull becomes armed.
     */
    private Animation rotateUpAnimation;

    /**
     * Turns an arrow back from -180 to 0 degrees when an armed pull drops below its threshold.
     */
    private Animation rotateDownAnimation;

    private PullUpToRefreshAdapter refreshAdapter;

    /**
     * At most one executor exists, because both timer starters call stopTimer first.
     */
    private ScheduledExecutorService refreshTimer;

    private RefreshControlUpdateReceiver updateReceiver;

    private long conversationId;

    public PullDownUpRefresh(Context context) {
        this(context, null);
    }

    /**
     * The receiver is registered when the view is constructed and is removed only here, not by
     * release. The null check makes a second call do nothing.
     */
    public void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            getContext().unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
    }

    /**
     * Delegates item data and views to the caller's cursor adapter and keeps its own refresh
     * state. Every state change calls notifyDataSetChanged so the list redraws.
     */
    private class PullUpToRefreshAdapter extends BaseAdapter implements OnClickListener {

        /**
         * Registered on the wrapped adapter; it re-fires that adapter's change and invalidation on
         * the wrapper, which is what the ListView observes.
         */
        private class AdapterSetObserver extends DataSetObserver {

            @Override
            public void onChanged() {
                PullUpToRefreshAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                PullUpToRefreshAdapter.this.notifyDataSetInvalidated();
            }

        }

        private AdapterSetObserver dataSetObserver;

        private ResourceCursorAdapter wrappedAdapter;

        private final int stateError = -1;

        private final int stateNormal = 0;

        private final int stateUpRefreshing = 1;

        private final int stateDownRefreshing = 2;

        private int refreshState = stateNormal;

        /**
         * With a null adapter the wrapper stays empty: count 0, no enabled positions, and null
         * items.
         */
        public PullUpToRefreshAdapter(ResourceCursorAdapter adapter) {
            unregisterAdapterObserver();

            if (adapter != null) {
                dataSetObserver = new AdapterSetObserver();
                adapter.registerDataSetObserver(dataSetObserver);

                wrappedAdapter = adapter;
            }
        }

        /**
         * Passing false returns to normal whichever direction was running; resetState relies on
         * this to clear both directions with one call.
         */
        public void setUpRefreshing(boolean refreshing) {
            if (refreshing) {
                refreshState = stateUpRefreshing;
            } else {
                refreshState = stateNormal;
            }
            notifyDataSetChanged();
        }

        public void setDownRefreshing(boolean refreshing) {
            if (refreshing) {
                refreshState = stateDownRefreshing;
            } else {
                refreshState = stateNormal;
            }
            notifyDataSetChanged();
        }

        /**
         * Detaches the observer so an old cursor adapter no longer drives this wrapper; setAdapter
         * calls it on the previous wrapper before replacing it.
         */
        public void unregisterAdapterObserver() {
            if (wrappedAdapter != null) {
                wrappedAdapter.unregisterDataSetObserver(dataSetObserver);
                wrappedAdapter = null;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            if (wrappedAdapter == null) {
                return false;
            }
            return wrappedAdapter.isEnabled(position);
        }

        @Override
        public int getCount() {
            return wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Reports one more type than the wrapped adapter, and 1 when empty, since a ListView
            // needs at least one view type.
            return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() + 1 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return wrappedAdapter == null ? 0 : wrappedAdapter.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Has no null check; the list only holds a wrapper when setAdapter was given a
            // non-null adapter, so it is not reached otherwise.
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

        @Override
        public void onClick(View v) {
        }

        /**
         * Acts only while an up refresh is running, so a repeated error or an error after a reset
         * is ignored. It then posts the up completion after 2000 ms.
         */
        public void finishUpRefreshError() {
            if (stateUpRefreshing == refreshState) {
                refreshState = stateError;
                notifyDataSetChanged();
                hideHandler.postDelayed(upRefreshedRunnable, 2000);
            }
        }

        /**
         * Same rule for a running down load; it posts the down completion after 2000 ms.
         */
        public void finishDownRefreshError() {
            if (stateDownRefreshing == refreshState) {
                refreshState = stateError;
                notifyDataSetChanged();
                hideHandler.postDelayed(downRefreshedRunnable, 2000);
            }
        }
    }

    public PullDownUpRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * The order matters: the old wrapper is detached before a new one is built, and resetState
     * runs last so the indicators and scroll match the new data.
     */
    public void setAdapter(ResourceCursorAdapter adapter) {
        if (refreshAdapter != null) {
            refreshAdapter.unregisterAdapterObserver();
        }
        refreshAdapter = new PullUpToRefreshAdapter(adapter);

        if (adapter != null) {
            listView.setAdapter(refreshAdapter);
        } else {
            listView.setAdapter(null);
        }

        resetState();
    }

    /**
     * Requires setAdapter to have run first, since refreshAdapter is created there.
     */
    public void notifyAdapterChanged() {
        refreshAdapter.notifyDataSetChanged();
    }

    public ListView getListView() {
        return listView;
    }

    public void setSelection(int position) {
        listView.setSelection(position);
    }

    public void setSelectionFromTop(int position, int y) {
        listView.setSelectionFromTop(position, y);
    }

    /**
     * The wrapper reads the field at click time, so once release clears the field, clicks reach no
     * one.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
        AdapterView.OnItemClickListener click =

        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        };
        g.a(listView, click);

    }

    /**
     * shutdownNow stops further ticks; dropping the reference lets the next setLoading or
     * setRefreshing create a fresh executor.
     */
    private void stopTimer() {
        if (refreshTimer != null && !refreshTimer.isShutdown()) {
            refreshTimer.shutdownNow();
            refreshTimer = null;
        }
    }

    /**
     * Held in fields so removeCallbacks can cancel a pending delayed completion.
     */
    private Runnable upRefreshedRunnable = new Runnable() {
        public void run() {
            setUpRefreshed();
        }
    };

    private Runnable downRefreshedRunnable = new Runnable() {
        public void run() {
            setDownRefreshed();
        }
    };

    /**
     * A success broadcast that arrives during the two-second error delay ends here. Removing the
     * pending runnable first means completion runs once, not twice.
     */
    public void setDownRefreshed() {

        if (downRefreshedRunnable != null && hideHandler != null) {
            hideHandler.removeCallbacks(downRefreshedRunnable);
        }

        stopTimer();
        resetState();
        if (null != refreshCompletedListener) {
            refreshCompletedListener.onDownRefreshed();
        }

    }

    /**
     * Mirror of setDownRefreshed for the bottom-pull refresh.
     */
    public void setUpRefreshed() {

        if (upRefreshedRunnable != null && hideHandler != null) {
            hideHandler.removeCallbacks(upRefreshedRunnable);
        }
        stopTimer();
        resetState();
        if (null != refreshCompletedListener) {
            refreshCompletedListener.onUpRefreshed();
        }
    }

    public void setOnRefreshListener(RCRefreshOrLoadListener listener) {
        refreshListener = listener;
    }

    public void setOnRefreshErrorListener(RCRefreshOrLoadErrorListener listener) {
        refreshErrorListener = listener;
    }

    public void setOnRefreshCompletedListener(RCRefreshOrLoadCompletedListener listener) {
        refreshCompletedListener = listener;
    }

    public void setConversationID(long conversationID) {
        conversationId = conversationID;
    }

    /**
     * Clears all three handler queues, then drops the handlers, list, adapter and listeners. After
     * this, methods that touch the list or handlers must not be called. Unregistering the receiver
     * is a separate call.
     */
    public void release() {
        listView = null;

        if (refreshAdapter != null) {
            refreshAdapter = null;
        }

        stopTimer();

        if (handler != null) {
            try {
                handler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                Logger3.errorWithStack(LOG_TAG, "handler removeCallbacksAndMessages", e);
            }
            handler = null;
        }
        if (hideHandler != null) {
            try {
                hideHandler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                Logger3.errorWithStack(LOG_TAG, "hideErrorHandler removeCallbacksAndMessages", e);
            }
            hideHandler = null;
        }
        if (refreshHandler != null) {
            try {
                refreshHandler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                Logger3.errorWithStack(LOG_TAG, "refreshTextMessagesHandler removeCallbacksAndMessages", e);
            }
            refreshHandler = null;
        }
        refreshListener = null;
        refreshErrorListener = null;
        refreshCompletedListener = null;
        onItemClickListener = null;

    }

    /**
     * Overrides dispatchMessage, so message.what is read directly as a status. -1 sends the
     * running operation to its error path, and 0 completes it. A state with no running operation
     * ignores the message.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case PULL_DOWN_UP_REFRESH_ERROR_STATE:
                    if (state == PULL_DOWN_UP_REFRESH_NOT_LOADING_STATE) {
                        setErrorMessage();
                    }

                    if (state == PULL_DOWN_UP_REFRESH_LOADING_STATE) {
                        setLoadErrorMessage();
                    }
                    break;

                case PULL_DOWN_UP_REFRESH_IDLE_STATE:
                    if (state == PULL_DOWN_UP_REFRESH_NOT_LOADING_STATE) {
                        setUpRefreshed();
                    }

                    if (state == PULL_DOWN_UP_REFRESH_LOADING_STATE) {
                        setDownRefreshed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private class RefreshControlUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless a refresh or load is running. If the extras or the key
            // are missing, the status defaults to -1, so it is treated as a failure.
            if (PULL_DOWN_UP_REFRESH_NOT_LOADING_STATE == state || PULL_DOWN_UP_REFRESH_LOADING_STATE == state) {
                Bundle intentBundle = intent.getExtras();
                int status = PULL_DOWN_UP_REFRESH_ERROR_STATE;
                if (intentBundle != null) {
                    status = intentBundle.getInt("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT",
                            PULL_DOWN_UP_REFRESH_ERROR_STATE);
                }
                // release sets refreshHandler to null, so a broadcast arriving later is dropped
                // here.
                if (refreshHandler != null) {
                    refreshHandler.sendEmptyMessage(status);
                }
            }
        }
    }

    /**
     * Starts a top-pull load: restarts the tick timer, enters the loading state, scrolls to show
     * the footer area, hides the footer, jumps to the first item and marks the wrapper as
     * down-refreshing.
     */
    public void setLoading() {

        // Ticks once a second; reports a load error after 60 ticks.
        Handler timerHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        // timerCount is shared with setRefreshing; this is sound because only one
                        // timer runs at a time.
                        ++timerCount;
                        Logger2.info(LOG_TAG, "Timer of updating " + timerCount);
                        break;
                }

                // At tick 60, about one minute, the load is reported as failed once.
                if (timerCount == 60) {
                    setLoadErrorMessage();
                }
                super.handleMessage(msg);
            }
        };

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the executor thread and is used only as a Runnable.
                // Posting to the handler moves the counting and the error onto the thread that
                // called setLoading, which needs a Looper for new Handler().
                Message message = timerHandler.obtainMessage();
                message.what = 1;
                timerHandler.sendMessage(message);
            }
        };
        stopTimer();
        timerCount = 0;
        refreshTimer = Executors.newSingleThreadScheduledExecutor();
        // The first tick comes after 1000 ms, and each later one 1000 ms after the previous ends,
        // so tick 60 lands about a minute in.
        refreshTimer.scheduleWithFixedDelay(task, 1000, 1000, TimeUnit.MILLISECONDS);

        // Once this state is set, handleTouch returns false for moves, so the list scrolls
        // normally during the load.
        state = PULL_DOWN_UP_REFRESH_LOADING_STATE;
        // Sets the scroll position to -downHeaderHeight, an absolute value.
        scrollUpBy(downHeaderHeight);
        downFooterLayout.setVisibility(View.INVISIBLE);
        setFirstVisible();
        if (refreshAdapter != null) {
            refreshAdapter.setDownRefreshing(true);
        }
    }

    /**
     * Ticks counted since the current timer started; reset to 0 before each new executor.
     */
    private int timerCount;

    /**
     * Mirror of setLoading for the bottom pull: it ends the refresh through setErrorMessage at
     * tick 60 and marks the wrapper as up-refreshing.
     */
    public void setRefreshing() {

        // Ticks once a second; reports a refresh error after 60 ticks.
        Handler timerHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        ++timerCount;
                        Logger2.info(LOG_TAG, "Timer of updating " + timerCount);
                        break;
                }

                // Equality means the error fires once; later ticks continue until stopTimer runs
                // from a completion.
                if (timerCount == 60) {
                    setErrorMessage();
                }
                super.handleMessage(msg);
            }
        };

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = timerHandler.obtainMessage();
                message.what = 1;
                timerHandler.sendMessage(message);
            }
        };

        stopTimer();
        timerCount = 0;
        refreshTimer = Executors.newSingleThreadScheduledExecutor();
        refreshTimer.scheduleWithFixedDelay(task, 1000, 1000, TimeUnit.MILLISECONDS);

        state = PULL_DOWN_UP_REFRESH_NOT_LOADING_STATE;
        // Sets the scroll position to +upHeaderHeight, then setLastVisible jumps to the last item.
        scrollDownBy(upHeaderHeight);
        upHeaderLayout.setVisibility(View.INVISIBLE);
        setLastVisible();
        if (refreshAdapter != null) {
            refreshAdapter.setUpRefreshing(true);
        }
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(listener);
    }

    public void setEmptyView(View emptyView) {
        listView.setEmptyView(emptyView);
    }

    /**
     * Does not attach the listener to this layout. It is stored and called from handleTouch, which
     * is attached to the inner list, so it receives the list as its view.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        onTouchListener = l;
    }

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return handleTouch(view, event);
        }
    };

    /**
     * Builds the view tree, reads styling, measures both indicators and sets the negative padding.
     * The receiver is registered last, after the field initializers, including refreshHandler,
     * have run.
     */
    private void initView(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundResource(R.color.bg_update);

        Drawable divider = null;
        Drawable selector = null;
        Drawable background = null;
        if (attrs != null) {
            // Indices 0, 2 and 3 supply background, divider and selector. Attributes left unset
            // stay null, and the list keeps its own values.
            TypedArray attrArray = getContext().obtainStyledAttributes(attrs,
                    ResourceIds.StyleableIds.attrGroup70);
            divider = attrArray.getDrawable(2);
            selector = attrArray.getDrawable(3);
            background = attrArray.getDrawable(0);
            attrArray.recycle();
        }

        // Inflated without attaching, then added with match-parent params so it fills this layout.
        RelativeLayout refreshControlLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.text_messages_listview, this, false);

        this.addView(refreshControlLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        listView = (ListView) refreshControlLayout.findViewById(R.id.text_messages_list);

        listView.setOnTouchListener(touchListener);

        // A failure is only logged; the list keeps its default footer.
        if (AndroidVersion.getSdkVersion() > 8) {
            // Removes the overscroll footer through reflection.
            try {
                Class<?> cls = ListView.class;
                Method method = cls.getMethod("setOverscrollFooter", Drawable.class);

                method.invoke(listView, new Object[] { null });
            } catch (Exception e) {
                Logger3.errorWithException(LOG_TAG, e);
            }
        }
        if (null != divider) {
            listView.setDivider(divider);
        }

        if (null != selector) {
            listView.setSelector(selector);
        }

        if (null != background) {
            listView.setBackgroundDrawable(background);
        }

        downFooterLayout = (LinearLayout) refreshControlLayout.findViewById(R.id.pull_down_to_load);
        downHeaderText = (TextView) refreshControlLayout.findViewById(R.id.refresh_control_header_text);
        downArrowImage = (ImageView) refreshControlLayout.findViewById(R.id.refresh_control_image);
        downFooterLayout.findViewById(R.id.refresh_control_bottom_text).setVisibility(View.GONE);

        upHeaderLayout = (LinearLayout) refreshControlLayout.findViewById(R.id.refresh_control_up_layout);
        upHeaderText = (TextView) refreshControlLayout.findViewById(R.id.refresh_control_up_header_text);
        upBottomText = (TextView) refreshControlLayout.findViewById(R.id.refresh_control_up_bottom_text);
        upBottomText.setVisibility(View.VISIBLE);
        upArrowImage = (ImageView) refreshControlLayout.findViewById(R.id.refresh_control_up_image);

        // Measured by hand because layout has not happened yet, and the heights are needed now for
        // the padding and thresholds.
        measureHeader(upHeaderLayout);
        upHeaderHeight = upHeaderLayout.getMeasuredHeight();
        measureHeader(downFooterLayout);
        downHeaderHeight = downFooterLayout.getMeasuredHeight();

        rotateUpAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateUpAnimation.setInterpolator(new LinearInterpolator());
        rotateUpAnimation.setDuration(250);
        // fillAfter keeps the arrow at its end angle after the 250 ms turn.
        rotateUpAnimation.setFillAfter(true);

        rotateDownAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setInterpolator(new LinearInterpolator());
        rotateDownAnimation.setDuration(250);
        rotateDownAnimation.setFillAfter(true);

        // Negative top and bottom padding of the two measured heights keeps that much content
        // outside the visible area until the layout is scrolled.
        setPadding(getPaddingLeft(), -downHeaderHeight, getPaddingRight(), -upHeaderHeight);

        updateReceiver = new RefreshControlUpdateReceiver();
        getContext().registerReceiver(updateReceiver, new IntentFilter("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT"));

        // A transparent cache color hint.
        getListView().setCacheColorHint(0x0);
        getListView().clearDisappearingChildren();
    }

    /**
     * The width spec is built from a parent size of 0. The height is EXACTLY when layout params
     * give a positive fixed height, for example 48 gives EXACTLY 48. Otherwise it is UNSPECIFIED,
     * so wrap_content and match_parent both measure at natural height.
     */
    private void measureHeader(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        int viewHeight, viewWidth;

        viewWidth = ViewGroup.getChildMeasureSpec(0, 0, layoutParams.width);
        viewHeight = layoutParams.height;
        if (viewHeight > 0) {
            viewHeight = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        } else {
            viewHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(viewWidth, viewHeight);
    }

    /**
     * Returning true consumes a move so the list does not scroll while a pull is shown; false lets
     * the list handle it. DOWN, UP and CANCEL always reach the external listener, but a move
     * reaches it only when none of the early returns apply.
     */
    private boolean handleTouch(View view, MotionEvent event) {
        if (view == null || event == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            // Touch tracking is reset first. pullingUp still holds the gesture's direction, so the
            // matching operation starts only if armed, and the scroll-back is posted either way.
            case MotionEvent.ACTION_UP:
                clearTouchHistory();
                touchStartY = -1;
                swipeDirection = -1;

                if (pullingUp) {
                    if (state == PULL_DOWN_UP_REFRESH_ON_PULL_STATE) {
                        setRefreshing();
                        if (refreshListener != null) {
                            refreshListener.onUpRefresh();
                        }
                    }
                    startScrollToBottom();
                } else {
                    if (state == PULL_DOWN_UP_REFRESH_ON_LOAD_STATE) {
                        setLoading();
                        if (refreshListener != null) {
                            refreshListener.onDownRefresh();
                        }
                    }
                    startScrollToTop();
                }
                break;
            // A cancel resets everything unless an operation is running; in that case only the
            // touch tracking is cleared, and the state and scroll position stay.
            case MotionEvent.ACTION_CANCEL:
                if (state != PULL_DOWN_UP_REFRESH_NOT_LOADING_STATE
                        && state != PULL_DOWN_UP_REFRESH_LOADING_STATE) {
                    resetState();
                } else {
                    clearTouchHistory();
                    touchStartY = -1;
                    swipeDirection = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Recorded before any check, so the history includes this move even when the event
                // is handed back to the list.
                recordTouch(event);

                if (state == PULL_DOWN_UP_REFRESH_NOT_LOADING_STATE
                        || state == PULL_DOWN_UP_REFRESH_LOADING_STATE) {
                    return false;
                }

                // The first qualifying move anchors the pull. Filling slots 0 and 1 with the
                // anchor, where slot 2 already holds it, makes the first average equal the start,
                // so dy begins at 0; for example, 400 gives [400, 400, 400].
                if ((canPullUp() || canPullDown()) && touchStartY == -1) {
                    touchStartY = event.getY();
                    for (int i = 0; i < 2; i++) {
                        touchHistory[i] = touchStartY;
                    }
                    return false;
                }

                // With swipeDirection at -1, the first matching end and direction sets pullingUp;
                // the increment to 0 locks it for the rest of the gesture.
                if (isListAtBottom() && isSwipingUp() && swipeDirection == -1) {
                    pullingUp = true;
                    swipeDirection++;
                }

                if (isListAtTop() && isSwipingDown() && swipeDirection == -1) {
                    pullingUp = false;
                    swipeDirection++;
                }

                if (touchStartY != -1) {
                    if (pullingUp) {
                        updateUpPull(event, touchStartY);
                    } else {
                        updateDownPull(event, touchStartY);
                    }
                    return true;
                }
                break;
        }

        if (onTouchListener != null) {
            return onTouchListener.onTouch(view, event);
        }

        return false;
    }

    // reset

    private void resetState() {
        // Returns to idle: clears touch tracking, shows both indicators with their idle texts,
        // stops the arrows, scrolls to 0 and clears the wrapper's refresh state. It runs from
        // setAdapter, from both completions and from a cancel outside an operation.
        state = PULL_DOWN_UP_REFRESH_IDLE_STATE;
        clearTouchHistory();
        touchStartY = -1;
        swipeDirection = -1;

        upHeaderLayout.setVisibility(View.VISIBLE);
        downFooterLayout.setVisibility(View.VISIBLE);

        upHeaderText.setText(R.string.refresh_control_header_pull_up_to_update);
        downHeaderText.setText(R.string.refresh_control_header_pull_down_to_load);

        upArrowImage.clearAnimation();
        downArrowImage.clearAnimation();

        upBottomText.setVisibility(View.VISIBLE);
        // The last-sync time is read from the provider; the text is hidden when it is 0.
        setLastUpdatedText(upBottomText, getLastUpdatedTime());
        scrollDownBy(0);
        if (refreshAdapter != null) {
            refreshAdapter.setUpRefreshing(false);
        }
    }

    private void updateUpPull(MotionEvent event, float startY) {
        // dy is the anchor minus the three-sample average, clamped at 0. For example, an anchor of
        // 500 with history [480, 460, 440] averages 460, giving dy 40; with upHeaderHeight 30 that
        // is past the threshold, so the pull becomes armed.
        int dy = (int) Math.max(startY - averageTouch(touchHistory), 0);

        scrollDownBy(dy);

        // The two transitions need opposite sides of the threshold, so at most one fires per move,
        // and the arrow animation starts only on a change, not on every move.
        if (state == PULL_DOWN_UP_REFRESH_IDLE_STATE && dy - upHeaderHeight > 0) {
            state = PULL_DOWN_UP_REFRESH_ON_PULL_STATE;
            upHeaderText.setVisibility(View.VISIBLE);
            upHeaderText.setText(R.string.refresh_control_header_release_to_update);
            upArrowImage.clearAnimation();
            upArrowImage.startAnimation(rotateUpAnimation);
        }

        if (state == PULL_DOWN_UP_REFRESH_ON_PULL_STATE && dy - upHeaderHeight <= 0) {
            state = PULL_DOWN_UP_REFRESH_IDLE_STATE;
            upHeaderText.setVisibility(View.VISIBLE);
            upHeaderText.setText(R.string.refresh_control_header_pull_up_to_update);
            upArrowImage.clearAnimation();
            upArrowImage.startAnimation(rotateDownAnimation);
        }
        // Refreshed on every move, which queries the provider each time.
        setLastUpdatedText(upBottomText, getLastUpdatedTime());
    }

    private void updateDownPull(MotionEvent event, float startY) {
        // Mirror of updateUpPull with the sign reversed: dy is the average minus the anchor, for a
        // downward pull at the top.
        int dy = (int) Math.max(averageTouch(touchHistory) - startY, 0);

        scrollUpBy(dy);

        if (state == PULL_DOWN_UP_REFRESH_IDLE_STATE && dy - downHeaderHeight > 0) {
            state = PULL_DOWN_UP_REFRESH_ON_LOAD_STATE;
            downHeaderText.setVisibility(View.VISIBLE);
            downHeaderText.setText(R.string.refresh_control_header_release_to_load_messages);
            downArrowImage.clearAnimation();
            downArrowImage.startAnimation(rotateUpAnimation);
        }

        if (state == PULL_DOWN_UP_REFRESH_ON_LOAD_STATE && dy - downHeaderHeight <= 0) {
            state = PULL_DOWN_UP_REFRESH_IDLE_STATE;
            downHeaderText.setVisibility(View.VISIBLE);
            downHeaderText.setText(R.string.refresh_control_header_pull_down_to_load);
            downArrowImage.clearAnimation();
            downArrowImage.startAnimation(rotateDownAnimation);
        }
    }

    // scrolling

    private void scrollUpBy(int amount) {
        // Despite the name, this sets an absolute position through scrollTo, so calling it again
        // with the same amount does not add up.
        scrollTo(0, -amount);
    }

    private void scrollDownBy(int amount) {
        scrollTo(0, amount);
    }

    private int getUpScrollOffset() {
        // Reads back the value scrollUpBy set: scrollUpBy(40) makes this return 40.
        return -getScrollY();
    }

    private int getDownScrollOffset() {
        return getScrollY();
    }

    private float averageTouch(float touches[]) {
        // Always averages exactly three samples, matching the history size.
        float sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += touches[i];
        }
        return sum / 3;
    }

    private void clearTouchHistory() {
        // Zeros mark slots as empty: after a clear, moves give [0,0,y1], then [0,y1,y2], then
        // [y1,y2,y3], so the third move is the first the swipe tests can classify.
        for (int i = 0; i < 3; i++) {
            touchHistory[i] = 0;
        }
    }

    private void recordTouch(MotionEvent motionEvent) {
        // Shifts left, dropping the oldest sample, and stores the newest in slot 2.
        System.arraycopy(touchHistory, 1, touchHistory, 0, 2);
        float y = motionEvent.getY();
        touchHistory[2] = y;
    }

    // pull state

    private boolean canPullUp() {
        // Not allowed while a refresh is running; canPullDown has the same rule for a running
        // load.
        return state != PULL_DOWN_UP_REFRESH_NOT_LOADING_STATE && isListAtBottom() && isSwipingUp();
    }

    private boolean canPullDown() {
        return state != PULL_DOWN_UP_REFRESH_LOADING_STATE && isListAtTop() && isSwipingDown();
    }

    private boolean isListAtBottom() {
        // An empty list counts as being at the bottom, and at the top too. Otherwise the last item
        // must be visible with its bottom edge inside the list's height, not just partly shown.
        boolean yes = true;
        if (listView.getCount() != 0) {
            if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                int childBottom = listView.getChildAt(listView.getChildCount() - 1).getBottom();
                yes = childBottom <= listView.getHeight();
            } else {
                yes = false;
            }
        }
        return yes;
    }

    private boolean isListAtTop() {
        // Needs the first item visible with its top edge at or below the list's top; an empty list
        // counts as being at the top.
        boolean yes = true;
        if (listView.getCount() != 0) {
            if (listView.getFirstVisiblePosition() == 0) {
                int childTop = listView.getChildAt(0).getTop();
                yes = childTop >= 0;
            } else {
                yes = false;
            }
        }
        return yes;
    }

    public void setFirstVisible() {
        listView.setSelection(0);
    }

    public void setLastVisible() {
        listView.setSelection(listView.getCount() - 1);
    }

    private boolean isSwipingUp() {
        if (touchHistory[0] != 0 && touchHistory[2] != 0) {
            // Compares the oldest and newest samples; for example, 300 then 285 differ by 15,
            // which is over 10 and falling, so the finger is moving up. A real Y of exactly 0
            // reads as an empty slot.
            return Math.abs(touchHistory[0] - touchHistory[2]) > 10 && touchHistory[0] > touchHistory[2];
        } else {
            return false;
        }
    }

    private boolean isSwipingDown() {
        if (touchHistory[0] != 0 && touchHistory[2] != 0) {
            // Same test with rising Y, so up and down cannot both be true for one history.
            return Math.abs(touchHistory[0] - touchHistory[2]) > 10 && touchHistory[0] < touchHistory[2];
        } else {
            return false;
        }
    }

    // animation

    private Runnable scrollToTopRunnable = new Runnable() {
        // Both runnables are fields so each animation step can repost the same instance.
        public void run() {
            smoothScrollToTop();
        }
    };

    private Runnable scrollToBottomRunnable = new Runnable() {
        public void run() {
            smoothScrollToBottom();
        }
    };

    private void startScrollToTop() {
        // Posted rather than run directly, so the first step happens after the current touch event
        // finishes.
        handler.post(scrollToTopRunnable);
    }

    private void startScrollToBottom() {
        handler.post(scrollToBottomRunnable);
    }

    private void smoothScrollToTop() {
        int scrollOffset = getUpScrollOffset();

        if (scrollOffset != 0) {
            // Each step keeps the larger half of the offset, rounding up. For example, 100 goes to
            // 50, 25, 13, 7, 4, 2, then 1; 1 is below 2, so it snaps to 0, and the next run sees 0
            // and stops.
            scrollOffset = scrollOffset - scrollOffset / 2;
            if (scrollOffset < 2) {
                scrollOffset = 0;
            }

            scrollUpBy(scrollOffset);

            // Reposts every 30 ms until the offset is 0; the bottom animation uses 10 ms.
            handler.postDelayed(scrollToTopRunnable, 30);
        }
    }

    private void smoothScrollToBottom() {
        int scrollOffset = getDownScrollOffset();

        if (scrollOffset != 0) {
            scrollOffset = scrollOffset - scrollOffset / 2;
            if (scrollOffset < 2) {
                scrollOffset = 0;
            }

            scrollDownBy(scrollOffset);

            handler.postDelayed(scrollToBottomRunnable, 10);
        }
    }

    // error

    public void setErrorMessage() {
        // The wrapper moves to its error state only if an up refresh is running, but the error
        // listener is called whenever a wrapper exists.
        if (refreshAdapter != null) {
            refreshAdapter.finishUpRefreshError();
            if (null != refreshErrorListener) {
                refreshErrorListener.onUpRefreshError();
            }
        }
    }

    public void setLoadErrorMessage() {
        // Down-load counterpart; the same rule applies, with finishDownRefreshError and
        // onDownRefreshError.
        if (refreshAdapter != null) {
            refreshAdapter.finishDownRefreshError();
            if (null != refreshErrorListener) {
                refreshErrorListener.onDownRefreshError();
            }
        }
    }

    // last updated
    private void setLastUpdatedText(TextView textView, long lastUpdatedTime) {
        // A timestamp of 0 means no sync is recorded; INVISIBLE hides the text but keeps its
        // space.
        if (0 != lastUpdatedTime) {
            textView.setVisibility(View.VISIBLE);
            String dateString = TimeFormatUtils.formatTimestamp(lastUpdatedTime);
            textView.setText(getContext().getString(R.string.refresh_control_header_last_updated) + " "
                    + dateString);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    public void setLastUpdatedTime(TextView textView) {
        // Public counterpart of setLastUpdatedText that fills any caller's text view with the
        // current sync time.
        long lastUpdatedTime = getLastUpdatedTime();

        if (0 != lastUpdatedTime) {
            textView.setVisibility(View.VISIBLE);
            String dateString = TimeFormatUtils.formatTimestamp(lastUpdatedTime);
            textView.setText(getContext().getString(R.string.refresh_control_header_last_updated) + " "
                    + dateString);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    protected long getLastUpdatedTime() {
        // Reads the provider on every call; because the method is protected, a subclass can supply
        // another time.
        return RcmProviderHelper.getMessagesLastSyncTimestamp(getContext());
    }

    public int getState() {
        // Returns the raw state, one of the values 0 to 4.
        return state;
    }

    public static void sendUpdateError(Context context) {
        // Any context can send this. Only a view whose receiver is still registered and which has
        // an operation running acts on it.
        broadcastError(context);
    }

    public static void sendUpdateSuccess(Context context) {
        broadcastSuccess(context);
    }

    private static void broadcastError(Context context) {
        // The action and the extra key are the same string; the value -1 selects refreshHandler's
        // error branch.
        Intent broadcast = new Intent("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT");
        broadcast.putExtra("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT",
                PULL_DOWN_UP_REFRESH_ERROR_STATE);
        context.sendBroadcast(broadcast);
    }

    private static void broadcastSuccess(Context context) {
        Intent broadcast = new Intent("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT");
        // The value 0 selects refreshHandler's completion branch.
        broadcast.putExtra("TEXT_MESSAGES_REFRESH_CONTROL_UPDATE_RESULT",
                PULL_DOWN_UP_REFRESH_IDLE_STATE);
        context.sendBroadcast(broadcast);
    }

}
