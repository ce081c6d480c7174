/*
 * Keeps a list of filter items and a state that holds the selected item's id, not its position,
 * and shows that item's label as the title. A click on the title builds a fresh modal
 * ListPopupWindow of the labels. Picking a row selects it, closes the popup and reports the row's
 * position to the listener. Edit mode and filter availability only decide whether the popup may
 * open, and disabling it closes any open popup. Static checks read SMS availability for the
 * current mailbox from the provider and fax availability from the fax feature.
 */
package com.ixlevan.android.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.status.FaxOutFeature;
import com.ixlevan.android.utils.RCMBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Title bar whose title opens a drop-down of filters (DropDownItem); the chosen filter's id is the
 * bar's state and its label the title.
 */
public class RCTitleBarWithDropDownFilter extends RCMainTitleBar {
    private final List<DropDownItem> items = new ArrayList<DropDownItem>();
    private DropDownMenuClickListener dropDownListener;
    private ListPopupWindow dropDown;
    private RCMBanner banner;
    /**
     * Starts at 0, which matches an item only if one has id 0. Otherwise indexOfState falls back
     * to the first item.
     */
    private int state = 0;
    private boolean dropDownEnabled = true;

    public RCTitleBarWithDropDownFilter(Context context) {
        this(context, null);
    }

    public RCTitleBarWithDropDownFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installs the title listener through super, replacing the base bar's own dispatch. Title
        // clicks then open the drop-down and never reach the TitleBarCallback's onTitleClick.
        super.setTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    public static boolean isTextFilterEnabled() {
        Context context = IxleVanApp.getAppContext();
        return RcmProviderHelper.isSmsEnabled(context, UserSettings.getInstance().getCurrentMailboxId());
    }

    public static boolean isFaxFilterEnabled() {
        return FaxOutFeature.getInstance().isFaxOutEnabled(IxleVanApp.getAppContext());
    }

    public boolean isSmsEnabled() {
        return isTextFilterEnabled();
    }

    public boolean isFaxEnabled() {
        return isFaxFilterEnabled();
    }

    public boolean isSmsOnly() {
        return isSmsEnabled() && !isFaxEnabled();
    }

    public boolean isFaxOnly() {
        return isFaxEnabled() && !isSmsEnabled();
    }

    /** True when the drop-down has a filter beside "all": text (with SMS) or fax. */
    public boolean hasAnyFilter(boolean smsAvailable, boolean textFilterVisible, boolean faxFilterVisible) {
        // The text filter counts only when SMS is available. For example, (false, true, false)
        // gives false and (false, false, true) gives true.
        return (smsAvailable && textFilterVisible) || faxFilterVisible;
    }

    public void setBanner(RCMBanner banner) {
        this.banner = banner;
    }

    public void setOnDropDownMenuClick(DropDownMenuClickListener listener) {
        this.dropDownListener = listener;
    }

    public void setDropDownItemList(List<DropDownItem> list) {
        items.clear();
        items.addAll(list);
        // Keeps the current filter across list changes while its id is still present. Otherwise
        // the first item is selected and state becomes its id.
        selectFilter(indexOfState());
    }

    /** The filters, and whether the drop-down opens: with a filter beside "all" and out of edit mode. */
    public void setDropDownItemList(List<DropDownItem> list, boolean smsAvailable, boolean textFilterVisible,
                                    boolean faxFilterVisible, boolean editMode) {
        setDropDownItemList(list);
        // Edit mode always disables the drop-down, whatever filters exist.
        setDropDownVisibility(!editMode && hasAnyFilter(smsAvailable, textFilterVisible, faxFilterVisible)
                ? View.VISIBLE : View.GONE);
    }

    public void reloadFilters() {
        selectFilter(indexOfState());
    }

    /** Selects the item at the position: its id becomes the state, its label the title. */
    public void selectItem(int position) {
        // Out-of-range positions change nothing. For example, setDropDownSelection(false) on a
        // one-item list keeps the current filter.
        if (position >= 0 && position < items.size()) {
            state = items.get(position).getId();
            title.setText(items.get(position).getLabel());
        }
    }

    public void selectFilter(int position) {
        selectItem(position);
    }

    @Override
    public void selectTabIndex(int index) {
        selectFilter(index);
    }

    /** true: the first filter (all), false: the second. */
    public void setDropDownSelection(boolean first) {
        selectItem(first ? 0 : 1);
    }

    public int getState() {
        return state;
    }

    public void setFilterMode(int mode) {
        // state is set even when no item has that id. In that case the title shows the first
        // item's label while state keeps the given value.
        state = mode;
        int index = indexOfState();
        if (index >= 0) {
            title.setText(items.get(index).getLabel());
        }
    }

    /** Messages hands in its list modes, which run from 11 (All) in the order of the items' ids. */
    public void selectState(int state) {
        // Values of 11 and above are shifted down, so 13 becomes 2 and 11 becomes 0. Smaller
        // values are taken as ids directly.
        setFilterMode(state >= 11 ? state - 11 : state);
    }

    public int getFilterMode() {
        return state;
    }

    public String getDropDownLabel() {
        int index = indexOfState();
        // With no items, falls back to the title's current text.
        return index >= 0 ? items.get(index).getLabel() : String.valueOf(title.getText());
    }

    public void setNameText(CharSequence text) {
        title.setText(text);
    }

    public void setTitleTextMaxWidth(boolean withDropDown) {
        // With a drop-down, the title is capped at half the screen width in pixels.
        title.setMaxWidth(withDropDown ? getResources().getDisplayMetrics().widthPixels / 2 : Integer.MAX_VALUE);
    }

    /** Edit mode hides the drop-down (GONE) and shows it again (VISIBLE). */
    public void setTitleBarEditMode(int visibility) {
        setDropDownVisibility(visibility);
    }

    public void setDropDownVisibility(int visibility) {
        // Only VISIBLE enables the drop-down. INVISIBLE and GONE both disable it and close one
        // that is open.
        dropDownEnabled = visibility == View.VISIBLE;
        if (!dropDownEnabled) {
            dismissDropDown();
        }
    }

    public void onEditModeStarted() {
        setDropDownVisibility(View.GONE);
    }

    public void onEditModeFinished() {
        setDropDownVisibility(View.VISIBLE);
    }

    /** Leaves edit mode's look: the normal colour, without edit mode's left and right texts. */
    public void resetEditState() {
        setBackgroundColor(getResources().getColor(R.color.bgTitleBar));
        setRightVisibility(View.GONE);
        leftText.setVisibility(View.GONE);
        setDropDownVisibility(View.VISIBLE);
    }

    public void dismissDropDown() {
        if (dropDown != null && dropDown.isShowing()) {
            dropDown.dismiss();
        }
    }

    public void release() {
        dismissDropDown();
        // Dropping the reference is harmless, since showDropDown builds a new popup on every title
        // click.
        dropDown = null;
    }

    private int indexOfState() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == state) {
                return i;
            }
        }
        // Returns -1 only for an empty list; a state with no matching item maps to the first item.
        return items.isEmpty() ? -1 : 0;
    }

    private void showDropDown() {
        // Nothing opens while the drop-down is disabled or before any items are set.
        if (!dropDownEnabled || items.isEmpty()) {
            return;
        }
        List<String> labels = new ArrayList<String>();
        for (DropDownItem item : items) {
            // A positive count is appended, so the label "Voicemail" with count 3 shows "Voicemail
            // (3)". A zero or negative count shows the label alone.
            labels.add(item.getCount() > 0 ? item.getLabel() + " (" + item.getCount() + ")" : item.getLabel());
        }
        dropDown = new ListPopupWindow(getContext());
        dropDown.setAnchorView(titleLayout);
        dropDown.setModal(true);
        dropDown.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
        dropDown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selects before notifying, so a listener reading getState() or the title sees the
                // new filter. The listener gets the position, not the id.
                selectItem(position);
                dismissDropDown();
                if (dropDownListener != null) {
                    dropDownListener.onDropDownItemClick(position);
                }
            }
        });
        dropDown.show();
    }
}
