/*
 * Builds the accessibility help screen: a header bar, a tablet-only OK bar, and a list of gesture
 * rows read from nested array resources, topped by a non-selectable description header. onCreate
 * sets the layout first, then wires the header, the bottom bar and the list, because each step
 * looks up views by id. The adapter reads the shared gestures list directly, so rows appear in the
 * same order as the resource array. Both the header's left button and the OK button close the
 * activity.
 */
package com.ixlevan.android.accessibility;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityDisclaimer extends SwipeBackActivity implements
        HeaderViewBase.HeaderButtons {

    private HeaderViewBase header;
    private RelativeLayout bottomLayout;
    /**
     * Filled once in initGestureList; the adapter has no copy of its own and reads this list on
     * every call.
     */
    private List<GestureItem> gestures = new ArrayList<GestureItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the init calls below, since each of them finds views in this layout by
        // id.
        setContentView(R.layout.activity_accessibility_disclaimer);
        onDataChanged();
        initBottomLayout();
        initGestureList();
    }

    private void onDataChanged() {
        header = (HeaderViewBase) findViewById(R.id.header);
        header.setButtonsClickCallback(this);
        // The back image shows only on phones, while the OK bar below shows only on tablets, so
        // each device type gets exactly one close control.
        header.setLeftImageVisible(!ActivityUtils.isTablet());
        header.setTitleLayoutOnClickListener(null);
    }

    private void initBottomLayout() {
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        bottomLayout.findViewById(R.id.btn_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // Tablets get VISIBLE; on phones GONE also removes the bar from layout, so it takes no
        // space.
        bottomLayout
                .setVisibility(ActivityUtils.isTablet() ? View.VISIBLE
                        : View.GONE);
    }

    @SuppressLint("ResourceType")
    private void initGestureList() {
        GestureAdapter adapter = new GestureAdapter();
        ListView listView = (ListView) findViewById(R.id.listView);
        // Items are appended below, still inside onCreate and before the first layout pass, so the
        // list finds them when it first asks for a count.
        listView.setAdapter(adapter);

        // Each entry of this array is itself an array resource holding the icon drawable at index
        // 0, the title string at 1 and the content string at 2; a missing entry reads as id 0, and
        // looking up a string with id 0 throws Resources.NotFoundException.
        TypedArray ta_disclaimer = getResources().obtainTypedArray(
                R.array.accessibility_disclaimer);
        for (int i = 0; i < ta_disclaimer.length(); i++) {
            GestureItem item = new GestureItem();
            int id_item = ta_disclaimer.getResourceId(i, 0);
            TypedArray ta_item = getResources().obtainTypedArray(id_item);
            item.iconRes = ta_item.getResourceId(0, 0);
            item.title = getResources().getString(ta_item.getResourceId(1, 0));
            item.content = getString(ta_item.getResourceId(2, 0));
            gestures.add(item);
            // Recycled after its three reads, so it must not be read again later in the loop.
            ta_item.recycle();
        }
        ta_disclaimer.recycle();
        String appName = getString(R.string.app_name_in_help_section);
        // Passing listView as parent with attachToRoot false lets the header's root layout
        // attributes resolve without adding it to the list twice.
        View headerView = LayoutInflater.from(this).inflate(
                R.layout.accessibility_disclaimer_header, listView, false);
        ((TextView) headerView.findViewById(R.id.disclaimer_desc)).setText(getString(R.string.accessibility_disclaimer_description, appName));
        ((TextView) headerView.findViewById(R.id.disclaimer_high_contrast_desc)).setText(
                getString(R.string.accessibility_disclaimer_high_contrast_desc, appName));
        ((TextView) headerView.findViewById(R.id.disclaimer_screen_reader_desc)).setText(
                getString(R.string.accessibility_disclaimer_screen_reader_desc, appName));
        ((TextView) headerView.findViewById(R.id.disclaimer_gesture_title)).setText(getString(R.string.accessibility_disclaimer_support_gestures, appName));
        // The false flag makes the header unselectable; ListView shifts positions past the header,
        // so the adapter still gets indices starting at 0 for the first gesture.
        listView.addHeaderView(headerView, null, false);
    }

    private class GestureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gestures.size();
        }

        @Override
        public Object getItem(int position) {
            return getGesture(position);
        }

        public GestureItem getGesture(int position) {
            return gestures.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the items have no ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GestureItem gestureItem = getGesture(position);
            // Only newly inflated rows build a holder; recycled rows already carry one in their
            // tag, so the findViewById lookups run once per row view.
            if (convertView == null) {
                // With a null parent the row's root layout attributes are ignored and the list
                // supplies default layout params.
                convertView = LayoutInflater.from(
                        AccessibilityDisclaimer.this).inflate(
                        R.layout.accessibility_disclaimer_gestures_item, null,
                        false);
                GestureViewHolder holder = new GestureViewHolder();
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.gesture_item_icon);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.gesture_item_title);
                holder.contentView = (TextView) convertView
                        .findViewById(R.id.gesture_item_content);
                convertView.setTag(holder);
            }
            GestureViewHolder h = (GestureViewHolder) convertView.getTag();
            // Title and content may hold HTML markup, which Html.fromHtml turns into styled spans.
            h.titleView.setText(Html.fromHtml(gestureItem.title));
            h.icon.setImageResource(gestureItem.iconRes);
            Spanned fromHtml = Html.fromHtml(gestureItem.content);
            SpannableStringBuilder content = new SpannableStringBuilder(fromHtml);
            h.contentView.setText(content);
            return convertView;
        }

		/**
		 * Every row reports disabled, so gesture rows cannot be tapped or highlighted; the screen
		 * only displays text.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

    }

    private class GestureViewHolder {
        public TextView contentView;
        public TextView titleView;
        public ImageView icon;
    }

    private class GestureItem {
        public String title;
        public String content;
        public int iconRes;
    }

    /**
     * Only the left button acts; this and the other header callbacks below do nothing.
     */
    @Override
    public void onRightButtonClick() {
    }

    @Override
    public void onLeftButtonClick() {
        // Closes the screen, matching what the OK button does on tablets.
        finish();
    }

    @Override
    public void onExtraButtonClick() {
    }

    @Override
    public void onTitleClick() {
    }

    @Override
    public void onRightSecondButtonClick() {
    }
}
