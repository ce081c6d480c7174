/*
 * Builds a favorites loader around an adapter without a header. The adapter's item, add and
 * selection callbacks are relayed to the FavoritesView given at construction. The relay is a
 * static nested class that holds only that view, so it keeps no reference to the enclosing loader.
 */
package com.ixlevan.android.rcfragments.favorites;

import android.content.Context;
import android.view.View;

import com.ixlevan.android.contacts.adapter.FavoritesAdapter;
import com.ixlevan.android.contacts.adapter.FavoritesWithoutHeaderAdapter;
import com.ixlevan.android.contacts.device.Contact;

public class FavoritesContactList extends FavoritesLoader {

    public FavoritesContactList(Context context, FavoritesView favoritesView) {
        super(context, favoritesView, new FavoritesWithoutHeaderAdapter(context, new FavoritesForwardingListener(favoritesView)));
    }

    /**
     * Each callback is passed on with the same arguments; only the method names differ, for
     * example onItemClicked becomes onItemClick.
     */
    private static class FavoritesForwardingListener implements FavoritesAdapter.FavoritesListener {

        private FavoritesView listener;

        public FavoritesForwardingListener(FavoritesView listener) {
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
