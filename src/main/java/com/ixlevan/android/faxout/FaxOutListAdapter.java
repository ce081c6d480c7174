/*
 * Lists fax documents by name and type icon and, in edit mode, lets the user tick rows into a
 * selection. editMode is fixed at construction and decides both the row layout, applied once when
 * a row view is inflated, and whether rows respond to taps. Ticks go through each row's checkbox
 * listener, which keeps selectedItems free of duplicates and reports the count and the
 * empty/non-empty changes to the SelectionListener. A listener must be set before any row is
 * ticked or clearSelection is called, since those paths call it without a null check.
 */
package com.ixlevan.android.faxout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.utils.DeviceUtils;

import java.util.ArrayList;

public class FaxOutListAdapter extends BaseAdapter {

    /**
     * The caller's list itself, so changes to it show on the next getCount or getView.
     */
    private ArrayList<FaxOutDocumentInfo> items;

    /**
     * Documents ticked in edit mode; contains tests membership with equals.
     */
    private ArrayList<FaxOutDocumentInfo> selectedItems;

    private LayoutInflater inflater;

    private boolean editMode;

    private SelectionListener listener;

    /**
     * Taken once from DeviceUtils.isTalkBackEnabled() at construction; when it is true and
     * editMode is false, isEnabled reports every row disabled.
     */
    private boolean restrictSelection;

    @Override
    public boolean isEnabled(int position) {
        return editMode || !restrictSelection;
    }

    private class ItemViewHolder {
        TextView nameView;
        ImageView icon;
        CheckBox checkBox;
    }

    public FaxOutListAdapter(Context context,
            boolean editMode,
            ArrayList<FaxOutDocumentInfo> docs) {
        this.editMode = editMode;
        items = docs;
        selectedItems = new ArrayList<FaxOutDocumentInfo>(items.size());
        inflater = LayoutInflater.from(context);
        restrictSelection = DeviceUtils.isTalkBackEnabled();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public FaxOutDocumentInfo getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position,
            View convertView,
            ViewGroup parent) {

        ItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fax_out_item_layout, null);
            holder = new ItemViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.fax_out_edit_icon_checkbox);
            holder.nameView = (TextView) convertView.findViewById(R.id.fax_out_document_name_view);
            holder.icon = (ImageView) convertView.findViewById(R.id.fax_out_document_type_view);

            // Since editMode never changes after construction, a recycled view keeps the right
            // layout and this set-up runs only on inflation.
            if (editMode) {
                convertView.findViewById(R.id.edit_checkbox_wraper).setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams params = holder.icon.getLayoutParams();
                // In edit mode the icon column shrinks to the icon and the name gets the edit
                // margin.
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.icon.setLayoutParams(params);
                holder.icon.requestLayout();
                holder.icon.setBackgroundColor(holder.icon.getResources().getColor(android.R.color.transparent));

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)holder.nameView.getLayoutParams();
                lp.leftMargin = holder.nameView.getResources().getDimensionPixelSize(
                        R.dimen.messages_edit_list_view_text_margin_left);

                holder.nameView.requestLayout();
            } else {
                convertView.findViewById(R.id.edit_checkbox_wraper).setVisibility(View.GONE);

                ViewGroup.LayoutParams params = holder.icon.getLayoutParams();
                // Outside edit mode the icon slot takes a fixed width from the same dimension used
                // for the name's left margin.
                params.width = holder.icon.getResources().getDimensionPixelSize(
                        R.dimen.messages_list_view_text_margin_left);

                holder.icon.setLayoutParams(params);
                holder.icon.requestLayout();
                holder.icon.setBackgroundResource(R.drawable.white_line_divider);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)holder.nameView.getLayoutParams();
                lp.leftMargin = holder.nameView.getResources().getDimensionPixelSize(
                        R.dimen.messages_list_view_text_margin_left);

                holder.nameView.requestLayout();
            }
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        final
        FaxOutDocumentInfo info = items.get(position);

        holder.nameView.setText(info.fileName);
        // Unknown fileKind ids fall back to the default icon.
        int resource = FaxFileTypes.iconResources.get(info.fileKind, R.drawable.icon_fax_file_default);
        holder.icon.setImageResource(resource);

        if (editMode) {
            // A final copy lets the click handler below toggle this row's checkbox, which in turn
            // fires its change listener.
            final ItemViewHolder itemHolder = holder;
            com.appdynamics.eumagent.runtime.g.a(convertView, new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    itemHolder.checkBox.setChecked(!itemHolder.checkBox.isChecked());
                }
            });

            // The listener is replaced before setChecked below, so binding a recycled row never
            // fires the previous row's listener against its old document.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                    // The contains guards make redundant check events no-ops, e.g.
                    // setChecked(true) on an already selected document.
                    if (b && !selectedItems.contains(info)) {
                        selectedItems.add(info);
                        // Size 1 right after an add means the selection has just become non-empty.
                        if (selectedItems.size() == 1) {
                            listener.onSelectionEmptyChanged(true);
                        }
                        notifySelectionChanged();
                    }

                    if (!b && selectedItems.contains(info)) {
                        selectedItems.remove(info);
                        if (selectedItems.size() == 0) {
                            listener.onSelectionEmptyChanged(false);
                        }
                        notifySelectionChanged();
                    }
                }
            });
            // Restores the tick for this document; the new listener's guards already agree with
            // contains, so this adds or removes nothing.
            holder.checkBox.setChecked(selectedItems.contains(info));
        } else {
            com.appdynamics.eumagent.runtime.g.a(convertView, (View.OnClickListener) null);
            convertView.setClickable(false);
        }
        return convertView;
    }

    /**
     * Starts an empty selection for the new list without calling the listener.
     */
    public void setItems(ArrayList<FaxOutDocumentInfo> docs) {
        this.items = docs;
        selectedItems = new ArrayList<FaxOutDocumentInfo>(items.size());
    }

    /**
     * Returns the live list, so callers see later ticks, and a clearSelection empties it.
     */
    public ArrayList<FaxOutDocumentInfo> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Reports count 0 and then the change to empty, even when the selection was already empty.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifySelectionChanged();
        listener.onSelectionEmptyChanged(false);
    }

    private void notifySelectionChanged() {
        listener.onSelectionCountChanged(selectedItems.size());
    }

    /**
     * Sends the current count to the new listener at once.
     */
    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
        notifySelectionChanged();
    }

    public static interface SelectionListener {
        public void onSelectionCountChanged(int selectedItemCount);

        public void onSelectionEmptyChanged(boolean hasSelection);
    }
}
