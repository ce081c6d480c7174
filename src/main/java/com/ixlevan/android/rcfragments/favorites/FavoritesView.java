/*
 * Callback contract for the favorites screen: beyond FavoritesListener events, it takes favorite
 * updates and the filter view, and exposes loading and progress state.
 */
package com.ixlevan.android.rcfragments.favorites;

import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.adapter.FavoritesListener;

public interface FavoritesView extends FavoritesListener {
    void onFavoriteUpdated(long contactId, String contactName);

    @Override
    void onContactChanged(Contact contact);

    void setFilter(com.ixlevan.android.contacts.adapter.FavoritesView filter);

    void setLoading(boolean isLoading);

    void showProgress();

    void hideProgress();

    boolean isEmpty();

    boolean isLoading();
}
