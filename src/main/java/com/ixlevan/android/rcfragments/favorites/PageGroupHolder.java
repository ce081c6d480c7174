/*
 * Shows page groups in a favorites list. The empty view is switched to a no-paging-group message,
 * with the add-favorite text and the add button hidden. Tapping an item logs the tap, records a
 * paging-call analytics event, starts the call and then closes the host activity.
 */
package com.ixlevan.android.rcfragments.favorites;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.statistics.FlurryEvents;

import java.util.HashMap;

public class PageGroupHolder extends FavoriteItemBase {
    private Fragment fragment;

    public PageGroupHolder(Fragment f, final RecyclerView recycler, View emptyView) {
        super(f, recycler, emptyView);
        fragment = f;
        // These views are looked up in the base class's emptyView, so that layout must contain all
        // three ids.
        TextView text = (TextView) this.emptyView.findViewById(R.id.text_add_fav);
        TextView pagingText = (TextView) this.emptyView.findViewById(R.id.text_no_paging_group);
        ImageButton add = (ImageButton) this.emptyView.findViewById(R.id.btnAdd);
        text.setVisibility(View.GONE);
        pagingText.setVisibility(View.VISIBLE);
        add.setVisibility(View.GONE);
        com.appdynamics.eumagent.runtime.g.a(this.emptyView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });
    }

    @Override
    public void onItemClick(View view, int position, Contact contact) {
        Logger3.info("Favorites", "itemClick()");
        trackPagingCall("Page Group Screen");
        // The contact must be a CompanyContact or the cast throws. For example, extension number
        // 101 dials "*84*101", and the display name is passed along.
        dialer.call("*84*" + ((CompanyContact) contact).getExtensionNumber(), contact.getDisplayName());
        // Closes the host activity immediately after the dial request.
        fragment.getActivity().finish();
    }

    /**
     * Sends one "Paging Call" event whose single "Entries" parameter names the screen the call
     * came from.
     */
    public static void trackPagingCall(String entries) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Entries", entries);
        FlurryEvents.logEvent("Paging Call", params);
    }
}
