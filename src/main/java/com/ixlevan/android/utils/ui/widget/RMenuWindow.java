/*
 * Base for menu windows shown in a dialog: construction records the context and the display size,
 * and the nested dropdown and popup variants choose their layout resource and hold a click
 * listener. Items forward a click to their own listener and then to an optional close callback,
 * and dismiss closes and forgets the dialog.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.ixlevan.android.R;

import java.util.ArrayList;

public abstract class RMenuWindow implements View.OnClickListener {

    protected int layoutResId;
    protected Dialog dialog;
    protected int displayWidth;
    protected int displayHeight;
    protected ArrayList<RMenuItem> items = null;

    /**
     * Closing through this callback dismisses this window.
     */
    private final RMenuWindowCloseCallback closeCallback = new RMenuWindowCloseCallback() {

        @Override
        public void onClosed() {
            dismiss();
        }
    };

    private Context context;


    /**
     * The nested subclasses can still call these private constructors; this one leaves items null.
     */
    private RMenuWindow(Context context) {
        this.context = context;
        initDisplaySize(this.context);
    }

    private RMenuWindow(Context context, final int resId) {
        // Six is only the initial capacity, not a limit.
        this.items = new ArrayList<RMenuItem>(6);
        this.layoutResId = resId;
        this.context = context;
        initDisplaySize(this.context);
    }

    /**
     * Sizes are read in pixels from the default display when this runs, and are not refreshed on
     * their own afterwards.
     */
    protected void initDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayHeight = display.getHeight();
        displayWidth = display.getWidth();
    }

    /**
     * A showing dialog is closed first; once the field is cleared, further calls do nothing until
     * a new dialog is assigned.
     */
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Uses the top dropdown layout and keeps its own context, since the base class field is
     * private; its listener is called by the item click handler with the clicked id.
     */
    public static class DropdownMenu extends RMenuWindow {

        protected OnDropdownClickListener clickListener;

        protected Context context;

        public interface OnDropdownClickListener {

            public void onItemClick(DropdownMenu dialog, int itemId);
        }

        public static class TopMenuItem {

            String label;
            int itemId;

            public TopMenuItem(String label, int id) {
                this.label = label;
                this.itemId = id;
            }
        }


        public DropdownMenu(Context context) {
            super(context, R.layout.top_dropdown_menu);
            this.context = context;
        }

    }

    /**
     * Uses the call log filter layout; its listener receives the clicked item id from the popup
     * item click handler.
     */
    public static class PopUpMenu extends RMenuWindow {

        protected OnPopUpMenuClickListener clickListener;
        protected Context context;

        public interface OnPopUpMenuClickListener {
            public void onItemClick(PopUpMenu dialog, int itemId);
        }

        public static class PopUpMenuItem {

            String label;
            int itemId;

            public PopUpMenuItem(String label, int id) {
                this.label = label;
                this.itemId = id;
            }
        }

        public PopUpMenu(Context context) {
            super(context, R.layout.call_log_dropdown_filter);
            this.context = context;
        }
    }

    /**
     * A menu entry identified by itemId whose optional tag replaces the clicked view's tag.
     */
    static class RMenuItem implements View.OnClickListener {
        private View.OnClickListener clickListener;
        private RMenuWindowCloseCallback closeCallback;
        private int itemId;
        private String tag = null;


        private RMenuItem(int itemId) {
            this.itemId = itemId;
        }

        RMenuItem(int itemId, View.OnClickListener clickListener, String tag) {
            this.itemId = itemId;
            setClickListener(clickListener);
            setTag(tag);
        }

        public void setClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        /**
         * The tag is written first so the listener can read it from the view, and the close
         * callback runs last, after the listener has handled the click.
         */
        @Override
        public void onClick(View v) {
            if (v != null && tag != null) {
                v.setTag(tag);
            }
            if (this.clickListener != null) {
                this.clickListener.onClick(v);
            }
            if (this.closeCallback != null) {
                this.closeCallback.onClosed();
            }
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }

    private interface RMenuWindowCloseCallback {
        void onClosed();
    }
}
