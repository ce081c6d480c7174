/*
 * Contract for a favorites list that takes rows, reports their count, refreshes, and exposes
 * loading and paused flags.
 */
package com.ixlevan.android.contacts.adapter;

import java.util.List;

public interface FavoritesView {

    void setContacts(List<FavoriteRow> contacts);

    int getItemCount();

    void refreshData();

    boolean isLoading();

    boolean isPaused();

    void setPaused(boolean isSleep);
}
