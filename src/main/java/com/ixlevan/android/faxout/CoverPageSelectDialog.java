/*
 * Presents the cover page names from a CoverPageTable as a single-choice list in an alert dialog
 * and reports the tapped row's index to a listener. The constructor reads every name once, in
 * table order, so list row i is table row i, and later table changes are not picked up.
 * show(position) stores the index whose radio button is drawn checked and redraws the rows before
 * showing. The adapter reads the names array, that index and the held Context.
 */
package com.ixlevan.android.faxout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;

public class CoverPageSelectDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Filled by loadCoverPageNames; its length is the list's row count.
     */
    private String[] coverPageNames;

    private AlertDialog dialog;

    private Context    context;

    private CoverPageAdapter  adapter;

    /**
     * Row drawn with a checked radio button; it is set only by show, and a value outside the name
     * range, e.g. -1, leaves every row unchecked.
     */
    private int          selectedIndex;

    private CoverPageSelectListener listener;

    private CoverPageTable coverPages;

    public CoverPageSelectDialog(Context ctx, CoverPageTable coverPages) {
        this.context = ctx;
        adapter = new CoverPageAdapter();
        this.coverPages = coverPages;

        // Runs after context and coverPages are assigned, since it reads both.
        loadCoverPageNames();

        dialog = AppAlertDialog.createKeyBlockingBuilder(ctx).setAdapter(adapter, this).setIcon(null)
                .setTitle(R.string.cover_page_select_hint).setCancelable(true).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Drops the held Context when the dialog goes away.
        this.context = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            // which is the tapped row's position, the same as the table row index.
            listener.onCoverPageSelected(which);
        }
    }

    public void show(int position) {
        this.selectedIndex = position;
        // Makes visible rows rebind so the radio buttons reflect the new selectedIndex.
        adapter.notifyDataSetChanged();
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private class CoverPageViewHolder {
        private TextView    titleView;
        private RadioButton radioButton;
    }

    private class CoverPageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return coverPageNames.length;
        }

        @Override
        public Object getItem(int position) {
            return coverPageNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CoverPageViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.simple_list_item_cover_page, null);
                holder = new CoverPageViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.textview1);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.btnSelect);
                convertView.setTag(holder);
            } else {
                holder = (CoverPageViewHolder) convertView.getTag();
            }

            holder.titleView.setText(coverPageNames[position]);

            // Both branches set the state because a recycled row may still carry the check from
            // another position.
            if (selectedIndex == position) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }

    }

    private void loadCoverPageNames() {
        coverPageNames = new String[coverPages.getRowCount()];
        for (int i = 0; i < coverPageNames.length; i++) {
            coverPageNames[i] = coverPages.getName(context, i);
        }
    }

    public void setListener(CoverPageSelectListener listener) {
        this.listener = listener;
    }

    public static interface CoverPageSelectListener {
        public void onCoverPageSelected(int position);
    }
}
