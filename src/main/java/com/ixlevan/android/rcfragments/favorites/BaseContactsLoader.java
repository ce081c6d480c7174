/*
 * Builds the favorites rows on a background thread and hands them to the adapter on the main
 * thread, then switches the view between the list and its empty state. loadData registers the
 * ui_contact_changed receiver, the presence listener and a presence refresher once, then loads;
 * release undoes that registration. Each reload raises a shared generation counter, and a finished
 * load is shown only if no later reload, stop or edit start has raised it since. While editing, no
 * new load starts until onEditFinished reloads.
 */
package com.ixlevan.android.rcfragments.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.adapter.FavoriteRow;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.presence.FavoritePresenceRefresher;
import com.ixlevan.android.presence.PresenceDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the favorites off the main thread into the adapter and hands the adapter to the view. It
 * reloads when contacts or favorites change (broadcast ui_contact_changed), except while the list
 * is being edited. While shown, the favorites' presence is polled and redrawn as it comes.
 */
public class BaseContactsLoader {
    protected Context context;
    private final FavoritesView view;
    private final com.ixlevan.android.contacts.adapter.FavoritesView adapter;
    /**
     * Results from the loader thread are posted here, so the adapter and the view are touched only
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean editing;
    private boolean registered;
    /**
     * Counts load runs; a run keeps the value it started with and is shown only while that value
     * is still current.
     */
    private volatile int generation;
    private FavoritePresenceRefresher presenceRefresher;

    private final PresenceDataStore.PresenceListener presenceListener = new PresenceDataStore.PresenceListener() {
        @Override
        public void onPresenceChanged() {
            // A presence change redraws the existing rows without loading the favorites again.
            adapter.refreshData();
        }
    };

    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads without the loading view, so a change made elsewhere refreshes the list in
            // place.
            reloadData(false);
        }
    };

    public BaseContactsLoader(Context context, FavoritesView view, com.ixlevan.android.contacts.adapter.FavoritesView adapter) {
        this.context = context;
        this.view = view;
        this.adapter = adapter;
        // the view lists through the adapter from the start; the loads fill it
        if (view != null) {
            view.setFilter(adapter);
        }
    }

    public com.ixlevan.android.contacts.adapter.FavoritesView getAdapter() {
        return adapter;
    }

    /** The favorites of all types in list order, each with its contact; rows of unknown contacts are left out. */
    protected List<FavoriteRow> loadFavorites(String... params) {
        final List<PersonalFavorites.Favorite> all = new ArrayList<PersonalFavorites.Favorite>();
        // Favorites are gathered one contact type at a time, then merged into one list by their
        // sort value.
        for (Contact.ContactType type : new Contact.ContactType[]{Contact.ContactType.DEVICE, Contact.ContactType.CLOUD_PERSONAL,
                Contact.ContactType.CLOUD_COMPANY}) {
            all.addAll(PersonalFavorites.getFavorites(true, type));
        }
        Collections.sort(all, new Comparator<PersonalFavorites.Favorite>() {
            @Override
            public int compare(PersonalFavorites.Favorite a, PersonalFavorites.Favorite b) {
                // Sorts ascending by sort value. Collections.sort is stable, so equal values keep
                // the device, personal, company gather order. For example, a company favorite with
                // sort 1 comes before a device favorite with sort 2.
                return a.sort < b.sort ? -1 : a.sort == b.sort ? 0 : 1;
            }
        });
        List<FavoriteRow> rows = new ArrayList<FavoriteRow>();
        for (PersonalFavorites.Favorite f : all) {
            FavoriteRow row = new FavoriteRow();
            row.id = f.id;
            row.contactId = f.contactId;
            row.type = f.type;
            row.label = f.displayName;
            row.contact = ContactManager.getInstance().findContact(f.type, f.contactId, true);
            // A favorite whose contact is not found gets no row, so the row count can be lower
            // than the favorite count.
            if (row.contact != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    public void loadData() {
        // Stops the receiver and listener from being registered twice when loadData runs again.
        if (!registered) {
            context.registerReceiver(changes, new IntentFilter("com.ixlevan.android.intent.action.ui_contact_changed"));
            PresenceDataStore.getInstance().addListener(presenceListener);
            presenceRefresher = new FavoritePresenceRefresher(context);
            registered = true;
        }
        reloadData(true);
    }

    /** Loads again unless the list is being edited; showLoading shows the loading view meanwhile. */
    public void reloadData(final boolean showLoading) {
        // The adapter's loading flag decides the editing state here; while it is set, no load
        // starts.
        editing = adapter.isLoading();
        if (editing) {
            return;
        }
        adapter.setPaused(false);
        if (presenceRefresher != null) {
            // the favorites may have changed: their presence is fetched at once, then polled
            presenceRefresher.forceRefresh();
        }
        if (showLoading) {
            setLoading(true);
        }
        // Example: if this run takes 3 and stop() then raises generation to 4, the rows from run 3
        // are discarded.
        final int run = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<FavoriteRow> rows = loadFavorites();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because an edit or another reload may
                        // have started while the thread ran.
                        if (run == generation && !editing) {
                            show(rows);
                        }
                    }
                });
            }
        }, "LoadFavorites").start();
    }

    private void show(List<FavoriteRow> rows) {
        adapter.setContacts(rows);
        setLoading(false);
        // No rows shows the empty view; any rows show the list.
        if (rows.isEmpty()) {
            view.hideProgress();
        } else {
            view.showProgress();
        }
    }

    public void setLoading(boolean loading) {
        view.setLoading(loading);
    }

    public void pause() {
        adapter.setPaused(true);
        if (presenceRefresher != null) {
            presenceRefresher.stop();
        }
    }

    public void stop() {
        // Only cancels the result of a load in progress: its thread keeps running, but its rows
        // are dropped.
        generation++;
    }

    public void release() {
        stop();
        // Unregistering only when registered avoids the exception unregisterReceiver throws for a
        // receiver that is not registered.
        if (registered) {
            context.unregisterReceiver(changes);
            PresenceDataStore.getInstance().removeListener(presenceListener);
            presenceRefresher.release();
            registered = false;
        }
    }

    public void onEditStarted() {
        // Raising generation also drops any load already running, so its rows cannot replace the
        // list while it is edited.
        editing = true;
        generation++;
    }

    public void onEditFinished() {
        editing = false;
        // Reloads without the loading view, to pick up the changes that were held back during the
        // edit.
        reloadData(false);
    }
}
