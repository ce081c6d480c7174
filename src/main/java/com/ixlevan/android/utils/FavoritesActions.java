/*
 * Static helpers that turn taps in the favorites screen into actions. Each builds a
 * ContactActionHandler for the tapped contact and passes it a label string. The actions are a
 * ring-out call, a new message, or the details view. A null favorite makes every helper do
 * nothing.
 */
package com.ixlevan.android.utils;

import android.app.Activity;

import com.ixlevan.android.contacts.ContactActionHandler;
import com.ixlevan.android.contacts.ContactMenuHandler;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;

public class FavoritesActions {
	/**
     * Calls the favorite through the contact menu handler.
     */
    public static void callFromFavorites(Activity contextActivity, RingOutAgent ringOutAgent,
                                         Contact favorite) {
        if (favorite != null) {
            // A new handler is created for each tap, and the ring-out agent is passed along with
            // the label.
            ContactActionHandler.create(favorite, contextActivity).placeRingOut(ringOutAgent,
            		"Tap Call Icon in Favorites Screen");
        }
    }

    public static void textFromFavorites(Activity contextActivity,
    		CreateNewMessageAgent createNewMessageAgent, Contact favorite) {
    	
    	 if (favorite != null) {
    		 // Texting also goes through dialNumber, here with the message agent instead of a
    		 // ring-out agent.
    		 ContactActionHandler.create(favorite, contextActivity).dialNumber(createNewMessageAgent,
    				 "Tap Text Icon in Favorites Screen");
    	 }
    }

    public static void showFavoriteDetails(Activity contextActivity, Contact favorite) {
        ContactActionHandler contactActionHandler = null;
        if (favorite != null) {
            contactActionHandler = ContactActionHandler.create(favorite, contextActivity);
        }
        // The handler is non-null only when favorite is non-null, so getType below is never called
        // on null.
        if (contactActionHandler != null) {
        	// Company contacts pass an extra tag as the third argument, while personal and device
        	// contacts pass an empty string. Any other type skips updateEntry.
        	if(favorite.getType() == Contact.ContactType.CLOUD_COMPANY) {
        		contactActionHandler.updateEntry(7,"Favoirtes -> Arrow Icon","company_contact_from_favorite_list");
        	}else if(favorite.getType() == Contact.ContactType.CLOUD_PERSONAL) {
        		contactActionHandler.updateEntry(7, "Favoirtes -> Arrow Icon","");
			}else if(favorite.getType() == Contact.ContactType.DEVICE) {
				contactActionHandler.updateEntry(7, "Favoirtes -> Arrow Icon","");
			}
        	// Logged for every non-null favorite, even a type that skipped updateEntry.
        	FlurryEvents.logEventWithDefaults("View Favorites Details");
        }
    }
}
