/*
 * Builds a BaseContactsLoader around a FavoritesAdapter for page groups. Item clicks, add clicks
 * and selection changes are relayed to the given FavoritesView. The structure matches the
 * favorites list, but the base loader and the adapter class differ.
 */
package com.ixlevan.android.rcfragments.favorites;

import android.content.Context;
import android.view.View;

import com.ixlevan.android.contacts.adapter.FavoritesAdapter;
import com.ixlevan.android.contacts.device.Contact;

public class PageGroupFavorites extends BaseContactsLoader {

    public PageGroupFavorites(Context context, FavoritesView favoritesView) {
        super(context, favoritesView, new FavoritesAdapter(context, new PageGroupForwardingListener(favoritesView)));
    }

    /**
     * Holds only the FavoritesView, so adapter callbacks reach the view without passing through
     * the loader.
     */
    private static class PageGroupForwardingListener implements FavoritesAdapter.FavoritesListener {

        private FavoritesView listener;

        public PageGroupForwardingListener(FavoritesView listener) {
            this.listener = listener;
        }

        @Override
        public void onItemClicked(View view, int position, Contact contact) {
            listener.onItemClick(view, position, contact);
        }

        @Override
        public void onAddClicked() {
            listener.onAddClick();
        }

        @Override
        public void onSelectionChanged(Contact checked) {
            listener.onSelectionChanged(checked);
        }
    }
}
