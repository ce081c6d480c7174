/*
 * Shows another adapter's items in a grid, with full-width titled header rows inserted before
 * chosen items. setSections maps each section's wrapped position to an adapter position and stores
 * it in a SparseArray. View types, binding and item ids then check isHeaderPosition, and either
 * serve the header or shift the position back with toWrappedPosition and delegate. Changes in the
 * wrapped adapter are rebroadcast as full refreshes.
 */
package com.ixlevan.android.mms;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public class HeaderSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keyed by adapter position, in ascending order because setSections appends in sorted order;
     * toWrappedPosition relies on that order to stop at the first header past a position.
     */
    private SparseArray<Section> headers;

    private int headerLayoutId;
    private int headerTextId;

    private RecyclerView.Adapter wrappedAdapter;

    /**
     * Starts true, so headers show before the first change notification even if the wrapped
     * adapter is empty; each observer callback recomputes it.
     */
    private boolean hasContent = true;

    private final Context context;

    public HeaderSectionAdapter(Context context, int headerLayoutId, int headerTextId,
            final RecyclerView recyclerView,
            final RecyclerView.Adapter wrappedAdapter) {
        headers = new SparseArray<Section>();

        this.headerLayoutId = headerLayoutId;
        this.headerTextId = headerTextId;

        this.wrappedAdapter = wrappedAdapter;
        this.context = context;

        // Any change in the wrapped list can shift where headers fall, so each callback forwards a
        // full refresh rather than the range it received.
        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasContent = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasContent = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasContent = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasContent = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });

        // The cast requires the RecyclerView to already have a GridLayoutManager. The lookup makes
        // each header fill a whole row and each wrapped item one cell.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public RecyclerView.Adapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // View type 0 is reserved for headers. Wrapped types are shifted up by one in
        // getItemViewType and shifted back here, so a wrapped type of -1 would collide with
        // headers.
        if (viewType == 0) {
            View v = LayoutInflater.from(context).inflate(headerLayoutId, parent, false);
            holder = new HeaderViewHolder(v, headerTextId);
        } else {
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            ((HeaderViewHolder) holder).textView.setText(headers.get(position).title);
        } else {
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        }

        return wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
    }

    /**
     * Sorts the caller's array in place and writes each section's position, so the Section objects
     * themselves are changed.
     */
    public void setSections(Section[] sections) {
        headers.clear();

        Arrays.sort(sections, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareByOriginalPosition((Section) o, (Section) o1);
            }

            public int compareByOriginalPosition(Section s1, Section s2) {
                if (s1.originalPosition == s2.originalPosition) {
                    return 0;
                }

                return (s1.originalPosition < s2.originalPosition) ? -1 : 1;
            }
        });

        // Each earlier header pushes later ones down by one. Example: original positions 0 and 3
        // become adapter positions 0 and 4, with wrapped items 0-2 at 1-3. Equal original
        // positions give consecutive headers.
        int offset = 0;

        for (Section section : sections) {
            section.position = section.originalPosition + offset;
            headers.append(section.position, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    public int toWrappedPosition(int position) {
        if (isHeaderPosition(position)) {
            return -1;
        }

        int headersCount = 0;

        // Subtracts one for each header at or before the position. Example with headers at 0 and
        // 4: position 5 passes both and maps to wrapped 3, while position 2 passes only the first
        // and maps to 1.
        for (int i = 0; i < headers.size() && headers.valueAt(i).position <= position; ++i) {
            --headersCount;
        }

        return position + headersCount;
    }

    public boolean isHeaderPosition(int position) {
        return headers.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderPosition(position)) {
            // Header ids count down from Integer.MAX_VALUE by index, so the first header gets
            // MAX_VALUE and the second MAX_VALUE - 1.
            return Integer.MAX_VALUE - headers.indexOfKey(position);
        }

        return wrappedAdapter.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemCount() {
        // Headers are counted only while the wrapped adapter has items, so an empty list shows no
        // headers.
        return hasContent ? wrappedAdapter.getItemCount() + headers.size() : 0;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public HeaderViewHolder(View itemView, int headerTextId) {
            super(itemView);
            textView = (TextView) itemView.findViewById(headerTextId);
        }
    }

    public static class Section {
        int originalPosition;
        CharSequence title;
        int position;

        public Section(int originalPosition, CharSequence title) {
            this.originalPosition = originalPosition;
            this.title = title;
        }
    }

}
