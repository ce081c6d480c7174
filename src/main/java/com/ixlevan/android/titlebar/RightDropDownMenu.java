/*
 * Holds a copy of the items and, on each show(), builds a new ListView in a focusable PopupWindow.
 * The popup is half the screen wide and pinned to the top end of the activity's window. A click
 * dismisses the popup and then reports the item's id. Every dismissal, by a click or otherwise,
 * also calls the listener's onDismiss.
 */
package com.ixlevan.android.titlebar;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixlevan.android.utils.ui.widget.RightDropDownDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu that drops down from the right of a screen's title bar; a click reports the item's id.
 */
public class RightDropDownMenu {
    protected final Context context;
    private final List<DropDownItem> items = new ArrayList<DropDownItem>();
    private RightDropDownDialog.OnDropdownClickListener listener;
    private PopupWindow popup;

    public RightDropDownMenu(Context context) {
        this.context = context;
    }

    public void setOnDropdownClickListener(RightDropDownDialog.OnDropdownClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<? extends DropDownItem> list) {
        items.clear();
        // The menu keeps its own list, so later changes to the caller's list do not alter it until
        // setItems is called again.
        items.addAll(list);
    }

    /** Opens the menu under the top right corner, below the banner when one is given. */
    public void show(boolean animate, View banner) {
        // Closing an open menu first keeps only one popup and fires that popup's onDismiss.
        dismiss();
        List<String> labels = new ArrayList<String>();
        for (DropDownItem item : items) {
            labels.add(item.getLabel());
        }
        ListView list = new ListView(context);
        list.setBackgroundColor(0xFFFFFFFF);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is closed before the listener gets the item's id.
                dismiss();
                if (listener != null) {
                    listener.onItemClick(items.get(position).getId());
                }
            }
        });
        int width = context.getResources().getDisplayMetrics().widthPixels / 2;
        // The last argument makes the popup focusable, so it takes key events as well as touches.
        popup = new PopupWindow(list, width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        if (!animate) {
            // Animation style 0 turns the show and hide animations off.
            popup.setAnimationStyle(0);
        }
        // The context must be an Activity, because its decor view is the window the popup is
        // placed in.
        View root = ((Activity) context).getWindow().getDecorView();
        // When the banner is visible, the popup is moved down to the banner's bottom edge, as
        // measured in the banner's parent.
        int top = banner != null && banner.getVisibility() == View.VISIBLE ? banner.getBottom() : 0;
        popup.showAtLocation(root, Gravity.TOP | Gravity.END, 0, top);
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            popup.dismiss();
        }
    }
}
