/*
 * Favorites adapter without the add-button row: no footer is appended, and every position is bound
 * as a favorite.
 */
package com.ixlevan.android.contacts.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public class FavoritesWithoutHeaderAdapter extends FavoritesAdapter {
    public FavoritesWithoutHeaderAdapter(Context context, FavoritesAdapter.FavoritesListener listener) {
        super(context, listener);
    }

    /**
     * Skips the add-row check, since without a footer the last position is a real favorite.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    protected void addFooter(List<FavoriteRow> contacts) {

    }
}
