/*
 * Binds a favorites adapter to a RecyclerView with a vertical linear layout. It switches between
 * the list and an empty view as the loader reports rows or none. The loading state is only
 * recorded, and a favorite or contact update redraws every row.
 */
package com.ixlevan.android.rcfragments.favorites;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.ringout.RingOutAgent;

/**
 * A favorites list shown in a RecyclerView, with its empty view. Subclasses act on taps.
 */
public abstract class FavoriteItemBase implements FavoritesView {
    protected final RecyclerView recycler;
    protected final View emptyView;
    protected final RingOutAgent dialer;
    private boolean loading;

    public FavoriteItemBase(Fragment fragment, RecyclerView recycler, View emptyView) {
        this.recycler = recycler;
        this.emptyView = emptyView;
        // The dialer and the layout manager both use the fragment's activity, so the fragment must
        // be attached when this object is built.
        this.dialer = new RingOutAgent(fragment.getActivity());
        recycler.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
    }

    @Override
    public void setFilter(com.ixlevan.android.contacts.adapter.FavoritesView adapter) {
        // An adapter that is not a RecyclerView.Adapter is ignored, and the recycler keeps the
        // adapter it already had.
        if (adapter instanceof RecyclerView.Adapter) {
            recycler.setAdapter((RecyclerView.Adapter) adapter);
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        // The value is only stored; nothing on screen changes with it.
        loading = isLoading;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /** Rows exist: the list shows. */
    @Override
    public void showProgress() {
        recycler.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /** No rows: the empty view shows. */
    @Override
    public void hideProgress() {
        recycler.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isEmpty() {
        // Having no adapter counts as empty, the same as an adapter with zero items.
        return recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0;
    }

    @Override
    public void onFavoriteUpdated(long contactId, String contactName) {
        if (recycler.getAdapter() != null) {
            // The id and name are not used; every row is redrawn.
            recycler.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onContactChanged(Contact contact) {
        onFavoriteUpdated(contact.getId(), contact.getDisplayName());
    }

    @Override
    public void onAddClick() {
    }

    @Override
    public void onSelectionChanged(Contact contact) {
    }
}
