/*
 * Process-wide singleton cache of park locations keyed by extension id, kept in insertion order.
 * reloadFromDatabase merges rows from BlfListDataStore's extension list into the map, adding a
 * synthetic "public" entry when the map is empty. updatePresence applies presence payloads to
 * matching entries and also copies the current user's own presence into PresenceDataStore. A
 * contact-change broadcast re-resolves names. Changes reach a single listener through
 * onDataChanged, and notifyUi also broadcasts a badge-update intent.
 */
package com.ixlevan.android.parklocations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.blflist.BlfListDataStore;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.model.parklocation.BasicPresenceInfo;
import com.ixlevan.android.model.parklocation.PresenceInfoForGetRequest;
import com.ixlevan.android.model.parklocation.PresenceInfoForNotification;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParkLocationStore {

	private ContactChangeReceiver contactReceiver;
	/**
	 * A LinkedHashMap keeps "public" first when it is added to an empty map. Entries added later
	 * follow in the iteration order of the temporary HashMap, which is not defined.
	 */
	private LinkedHashMap<String, ParkLocation> locations = new LinkedHashMap<String, ParkLocation>();
	private ParkLocationsListener listener;
	/**
	 * The presenter reads this flag to hide status badges while it is true.
	 */
	private boolean updating = false;

	/**
	 * Resolved once, when the singleton is built, from the application context.
	 */
	private String publicLabel = IxleVanApp.getAppContext().getString(R.string.park_public);

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and the JVM's class
	 * initialization makes that single construction thread-safe.
	 */
	private static class InstanceHolder {
		private static final ParkLocationStore instance = new ParkLocationStore();
	}

	private ParkLocationStore() {
		// The map is loaded from the database before the contact-change receiver is registered on
		// the application context.
		init();
		if (contactReceiver == null) {
			contactReceiver = new ContactChangeReceiver();
		}
		IntentFilter intentFilter = new IntentFilter("com.ixlevan.android.intent.action.ui_contact_changed");
		IxleVanApp.getAppContext().registerReceiver(contactReceiver, intentFilter);
	}

	public static ParkLocationStore getInstance() {
		return InstanceHolder.instance;
	}

	public void init() {
		Logger3.verbose("[RC]ParkLocationsDataStore", "init park location list.");
		reloadFromDatabase();
	}

	/**
	 * Only one listener is held; setting a new one replaces the previous one.
	 */
	void setListener(ParkLocationsListener newListener) {
		listener = newListener;
	}

	public ParkLocation getLocation(String id) {
		return locations.get(id);
	}

	List<ParkLocation> getLocations() {
		// Reloads lazily when the map is empty, unless logout has started. The returned list is a
		// new ArrayList, but its ParkLocation objects are the same instances the store keeps
		// mutating.
		if (locations.size() == 0 && !GeneralSettings.getInstance().isLogoutStart()) {
			reloadFromDatabase();
		}
		return new ArrayList<ParkLocation>(locations.values());
	}

	/**
	 * Merges the database rows into the existing map. Example: map {public, A, B} and rows {B, C}.
	 * B is updated in place and dropped from newMap, A is queued for removal, and public is kept.
	 * C is then added, giving {public, B, C}. A null cursor changes nothing and sends no
	 * broadcast.
	 */
	public synchronized void reloadFromDatabase() {
		Cursor cursor = null;
		try {
			cursor = BlfListDataStore.getExtensionList(IxleVanApp.getAppContext());
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					HashMap<String, ParkLocation> newMap = new HashMap<String, ParkLocation>();
					List<String> needRemoveKeys = new ArrayList<String>();
					do {
						ParkLocation parkLocation = new ParkLocation();
						String extId = cursor.getString(cursor.getColumnIndex("extension_id"));
						parkLocation.setExtensionId(extId);
						String extNumber = cursor.getString(cursor.getColumnIndex("extension_number"));
						parkLocation.setExtensionNumber(extNumber);
						parkLocation.setName(resolveName(extNumber));
						// If two rows share an extension id, the later row wins.
						newMap.put(extId, parkLocation);
					} while (cursor.moveToNext());
					if (locations.size() == 0) {
						addPublicLocation();
					}
					// Existing objects are updated rather than replaced, so presence and call
					// fields set by updatePresence survive a reload.
					if (locations.size() >= 1) {
						for (Map.Entry<String, ParkLocation> entry : locations.entrySet()) {
							if (newMap.get(entry.getKey()) != null) {
								entry.getValue().setExtensionNumber(newMap.get(entry.getKey()).getExtensionNumber());
								entry.getValue().setExtensionId(newMap.get(entry.getKey()).getExtensionId());
								entry.getValue().setName(newMap.get(entry.getKey()).getName());
								newMap.remove(entry.getKey());
							} else {
								if (!"public".equals(entry.getKey())) {
									// Removal is deferred to needRemoveKeys because removing from
									// locations while iterating it would throw
									// ConcurrentModificationException. The "public" key is never
									// queued.
									needRemoveKeys.add(entry.getKey());
								}
							}
						}
					}
					if (newMap.size() > 0) {
						locations.putAll(newMap);
					}
					for (String locationId : needRemoveKeys) {
						locations.remove(locationId);
					}
					Logger3.verbose("[RC]ParkLocationsDataStore",
							"createOrUpdateParkLocationList() size: " + locations.size());
				} else {
					Logger3.verbose("[RC]ParkLocationsDataStore", "createOrUpdateParkLocationList() clear cache");
					// An empty result clears everything, including the "public" entry.
					clearCache();
				}
				// Sent after both a merge and a clear.
				IxleVanApp.getAppContext().sendBroadcast(
						new Intent("com.ixlevan.android.intent.action.FEATURE_TOGGLE_CHANGE"));
			}
		} catch (Exception e) {
			// Any failure is only logged, and the finally block still closes the cursor.
			Logger3.error("[RC]ParkLocationsDataStore", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The public entry has no extension number and starts as "Available".
	 */
	private void addPublicLocation() {
		ParkLocation publicLocation = new ParkLocation();
		publicLocation.setExtensionId("public");
		publicLocation.setName(publicLabel);
		publicLocation.setPresenceStatus("Available");
		locations.put("public", publicLocation);
	}

	public synchronized void updatePresence(List<BasicPresenceInfo> infos) {
		Logger3.verbose("[RC]ParkLocationsDataStore", "bulkUpdateParkLocationItemPresence, the amount is "
				+ infos.size());
		for (BasicPresenceInfo info : infos) {
			updatePresenceItem(info);
		}
		// Listeners are notified once after the whole batch, not per item.
		notifyUi();
	}

	private void updatePresenceItem(BasicPresenceInfo info) {
		String id = null;
		// Get-request payloads carry the id inside a nested extension, and notification payloads
		// carry it directly. Any other subtype leaves id null and is skipped.
		if (info instanceof PresenceInfoForGetRequest) {
			PresenceInfoForGetRequest parklocation = (PresenceInfoForGetRequest) info;
			if (parklocation.getExtension() != null) {
				id = parklocation.getExtension().getId();
			}
		} else if (info instanceof PresenceInfoForNotification) {
			id = ((PresenceInfoForNotification) info).getExtensionId();
		}
		if (!TextUtils.isEmpty(id)) {
			long myId = UserSettings.getInstance().getCurrentMailboxId();
			// The user's own mailbox id is compared as a string. A match is also copied into
			// PresenceDataStore, and processing continues in case the same id is a park location.
			if (id.equals(String.valueOf(myId))) {
				PresenceDataStore presenceDataStore = PresenceDataStore.getInstance();
				if (presenceDataStore != null) {
					HashMap<Long, PresenceInfo> dataToUpdate = new HashMap<Long, PresenceInfo>();
					PresenceInfo normalPresenceInfo = new PresenceInfo();
					normalPresenceInfo.mailbox_id = myId;
					normalPresenceInfo.id = myId;
					normalPresenceInfo.telephonyStatus = info.getTelephonyStatus();
					normalPresenceInfo.presenceStatus = info.getPresenceStatus();
					normalPresenceInfo.dndStatus = info.getDndStatus();
					normalPresenceInfo.userStatus = info.getUserStatus();
					normalPresenceInfo.customMessage = info.getMessage();
					dataToUpdate.put(myId, normalPresenceInfo);
					presenceDataStore.updatePresences(dataToUpdate.values());
				}
			}
			if (locations.get(id) != null) {
				ParkLocation parkLocation = locations.get(id);
				parkLocation.setPresenceStatus(info.getPresenceStatus());
				parkLocation.setTelephonyStatus(info.getTelephonyStatus());
				if (info.getActiveCalls() != null) {
					Iterator<BasicPresenceInfo.ActiveCall> activeCallIterator = info.getActiveCalls().iterator();
					BasicPresenceInfo.ActiveCall activeCall;
					// Finds the first active call whose telephony status equals the payload's. If
					// there is none, the method returns with only presence and telephony status
					// updated and the call fields left as they were.
					do {
						if (!activeCallIterator.hasNext()) {
							return;
						}
						activeCall = activeCallIterator.next();
					} while (!info.getTelephonyStatus().equals(activeCall.getTelephonyStatus()));
					parkLocation.setFromTag(activeCall.getSipData().getFromTag());
					parkLocation.setToTag(activeCall.getSipData().getToTag());
					// A caller reported as "Anonymous", in any letter case, is stored as an empty
					// number.
					parkLocation.setFromNumber("Anonymous".equalsIgnoreCase(activeCall.getFrom()) ? "" : activeCall
							.getFrom());
					// Without a supplied caller name, the name is resolved from the caller number.
					parkLocation.setCallerName(TextUtils.isEmpty(activeCall.getFromName()) ? resolveDisplayName(activeCall
							.getFrom()) : activeCall.getFromName());
					parkLocation.setCallId(activeCall.getId());
				}
			}
		}
	}

	public void setUpdating(boolean status) {
		updating = status;
		// Changing the flag notifies the UI so badges are hidden or shown right away.
		notifyUi();
	}

	public boolean isUpdating() {
		return updating;
	}

	/**
	 * Tells the listener first, then broadcasts so badge counters elsewhere refresh.
	 */
	private void notifyUi() {
		if (listener != null) {
			listener.onDataChanged();
		}
		Logger3.verbose("[RC]ParkLocationsDataStore", "notifyUiToUpdate");
		IxleVanApp.getAppContext().sendBroadcast(
				new Intent("com.ixlevan.android.intent.action.ACTION_UPDATE_PARK_LOCATION_BADGE"));
	}

	private class ContactChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshNames();
		}
	}

	/**
	 * Skips "public". Each name is re-resolved from its extension number, but a caller name is
	 * filled in only when it is empty, so existing caller names are kept. Only the listener is
	 * notified; no broadcast is sent.
	 */
	private void refreshNames() {
		for (Map.Entry<String, ParkLocation> entry : locations.entrySet()) {
			if (!"public".equals(entry.getKey())) {
				entry.getValue().setName(resolveName(entry.getValue().getExtensionNumber()));
				entry.getValue().setCallerName(
						TextUtils.isEmpty(entry.getValue().getCallerName()) ? resolveDisplayName(entry.getValue()
								.getFromNumber()) : entry.getValue().getCallerName());
			}
		}
		if (listener != null) {
			listener.onDataChanged();
		}
	}

	public int getCount() {
		Logger3.verbose("[RC]ParkLocationsDataStore", "Park locations amount: " + locations.size());
		return locations.size();
	}

	public int getBusyCount() {
		int busyAmount = 0;
		for (Map.Entry<String, ParkLocation> entry : locations.entrySet()) {
			// The match is exact and case-sensitive on "Busy", unlike the presenter's
			// case-insensitive checks.
			if ("Busy".equals(entry.getValue().getPresenceStatus())) {
				busyAmount++;
			}
		}
		return busyAmount;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

	/**
	 * Unregisters the receiver at most once, then clears the map. Failures are logged and not
	 * rethrown.
	 */
	public synchronized void release() {
		try {
			if (contactReceiver != null) {
				IxleVanApp.getAppContext().unregisterReceiver(contactReceiver);
				contactReceiver = null;
			}
			clearCache();
		} catch (Exception e) {
			Logger3.error("[RC]ParkLocationsDataStore", e.getMessage());
		}

	}

	private synchronized void clearCache() {
		Logger3.verbose("[RC]ParkLocationsDataStore", "Clear park location cache info.");
		if (locations != null) {
			locations.clear();
		}
	}

	/**
	 * Empty number: the anonymous label. Otherwise a primary matched contact's full name is used.
	 * Failing that, the parser's local canonical form is used, or the raw number if parsing yields
	 * nothing.
	 */
	private String resolveDisplayName(String number) {
		String name;
		if (TextUtils.isEmpty(number)) {
			name = IxleVanApp.getAppContext().getString(R.string.call_name_anonymous);
		} else {
			ContactProxyProvider.ContactMatchData.MatchedContact matched = MessagesSync.pickContact(
					ContactMatcher.matchContact(IxleVanApp.getAppContext(), number).contacts, null, number);
			if (matched.isPrimary) {
				name = matched.fullName;
			} else {
				PhoneParser parser = PhoneParserProvider.createParser(number);
				if (parser != null && !parser.isEmpty()) {
					name = parser.getLocalCanonical();
				} else {
					name = number;
				}
			}
		}
		return name;
	}

	/**
	 * Empty number gives the anonymous label. Otherwise the own-contact name is used, falling back
	 * to the number itself, so "101" with no match gives "101".
	 */
	private String resolveName(String extensionNumber) {
		String name;
		if (TextUtils.isEmpty(extensionNumber)) {
			name = IxleVanApp.getAppContext().getString(R.string.call_name_anonymous);
		} else {
			String ownContactName = ContactMatcher.getOwnContactName(extensionNumber);
			name = TextUtils.isEmpty(ownContactName) ? extensionNumber : ownContactName;
		}
		return name;
	}

}
