package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.tutorial.widget.TutorialRelativeLayout;
import com.ixlevan.android.utils.ui.ActivityUtils;

/**
 * Launch-bar tab whose accessibility description is rebuilt from its title, its 1-based position,
 * the tab count, its selected state and its unread count whenever any of these change.
 */
public class RCTabView extends TutorialRelativeLayout {
    private TextView textView;
    private TextView counterView;
    private int unreadCount = 0;

    private boolean selected = false;
    private int position;
    private int tabCount;
    private String title;

    public RCTabView(Context context, int tag, int titleResId, int position, int tabCount) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.launch_bar_item, this);
        setBackgroundColor(getResources().getColor(R.color.transparentColor));
        setDuplicateParentStateEnabled(true);
        setTag(tag);
        counterView = (TextView) findViewById(R.id.tab_indicator_counter);
        textView = (TextView) findViewById(R.id.tab_main_text);

        title = getResources().getString(titleResId);
        textView.setText(title);

        // Stored 1-based for the spoken "tab N of M" text, so index 0 of 4 is read as tab 1 of 4.
        this.position = position + 1;
        this.tabCount = tabCount;
        // Starts with an unread count of 0, so the first description has no unread part.
        setTabContentDesc(unreadCount);
    }

    /**
     * The selected state is part of the description, so the description is rebuilt with the last
     * stored unread count.
     */
    public void setTabSelected(boolean select) {
        selected = select;
        textView.setSelected(select);
        setTabContentDesc(unreadCount);
    }

    public void updateIndicator(int count, boolean hasCallSession, IxleVanMain.MenuTab menuTab) {
        setIndicatorCount(count, menuTab);
        updateIndicatorMargins(count, hasCallSession, menuTab);
    }

    /**
     * Counts above 99 show the "more than 99" string instead of digits. The Calendar tab never
     * shows a number: its counter text and stored count are left as they are, and it announces a
     * generic new-item text.
     */
    private void setIndicatorCount(int count, IxleVanMain.MenuTab menuTab) {
        if (count > 0) {
            if (menuTab != IxleVanMain.MenuTab.Calendar) {
                String unreadCount = (count <= 99) ? String.valueOf(count) :
                        getContext().getString(R.string.menu_more_than_99);
                counterView.setText(unreadCount);
                // Only non-Calendar tabs store the count that setTabSelected reuses.
                this.unreadCount = count;
                setTabContentDesc(count);
            } else {
                setTabContentDesc(", " + getResources().getString(R.string.accessibility_new_item));
            }
            counterView.setVisibility(VISIBLE);
        } else {
            counterView.setVisibility(GONE);
            setTabContentDesc(0);
        }
    }

    /**
     * The Calendar tab gets a fixed-size indicator with fixed margins. On phones, the right margin
     * depends on how wide the count is, with longer variants during a call session. Tablets keep
     * their current margins.
     */
    public void updateIndicatorMargins(int count, boolean hasCallSession, IxleVanMain.MenuTab menuTab) {
        if (menuTab == IxleVanMain.MenuTab.Calendar) {
            counterView.setBackgroundResource(R.drawable.launch_bar_more_indicator);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) counterView.getLayoutParams();
            params.height = params.width = getResources()
                    .getDimensionPixelSize(R.dimen.launch_bar_more_indicator_size);
            params.setMargins(0, getResources().
                    getDimensionPixelSize(R.dimen.tab_item_padding), getResources()
                    .getDimensionPixelSize(R.dimen.launch_bar_more_indicator_margin), 0);
            counterView.setLayoutParams(params);
        } else if (!ActivityUtils.isTablet()) {
            int rightIndicatorMargin;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) counterView.getLayoutParams();
            // Under 10 is one digit and 10 to 98 is two digits. 99 itself uses the max margins,
            // the same as counts shown as "more than 99".
            if (count < 10) {
                rightIndicatorMargin = hasCallSession ? getResources()
                        .getDimensionPixelSize(R.dimen.indicator_margin_right_long_normal) :
                        getResources().getDimensionPixelSize(R.dimen.indicator_margin_right_normal);
            } else if (count < 99) {
                rightIndicatorMargin = hasCallSession ? getResources()
                        .getDimensionPixelSize(R.dimen.indicator_margin_right_long_medium) :
                        getResources().getDimensionPixelSize(R.dimen.indicator_margin_right_medium);
            } else {
                rightIndicatorMargin = hasCallSession ? getResources()
                        .getDimensionPixelSize(R.dimen.indicator_margin_right_long_max) :
                        getResources().getDimensionPixelSize(R.dimen.indicator_margin_right_max);
            }

            // Only the right margin changes. The other three are kept from the current params.
            params.setMargins(params.leftMargin, params.topMargin, rightIndicatorMargin, params.bottomMargin);
        }
    }

    /**
     * Zero or negative adds no unread part. 1 uses the singular text, and above 1 uses the plural
     * text with the same 99 cap as the badge.
     */
    public void setTabContentDesc(int unreadCount) {
        String countDesc = null;
        if (unreadCount > 1) {
            String unreadCountString = (unreadCount <= 99) ? String.valueOf(unreadCount) :
                    getContext().getString(R.string.menu_more_than_99);
            countDesc = ", " + getResources().getString(
                    R.string.accessibility_other_unread_item, unreadCountString);
        } else if (unreadCount == 1) {
            countDesc = ", " + getResources().getString(R.string.accessibility_1_unread_item);
        }
        setTabContentDesc(countDesc);
    }

    /**
     * Built as navigation-tab text, then the optional unread part (which carries its own leading
     * ", "), then "," and the selected state. A null or empty unread part is left out.
     */
    public void setTabContentDesc(String unread) {
        String navigationTab = getResources().getString(R.string.accessibility_navigation_tab,
                title, position, tabCount);
        String status = "," + (selected ? getResources().getString(R.string.accessibility_selected)
                : getResources().getString(R.string.accessibility_not_selected));

        if (TextUtils.isEmpty(unread)) {
            this.setContentDescription(navigationTab + status);
        } else {
            this.setContentDescription(navigationTab + unread + status);
        }
    }
}
