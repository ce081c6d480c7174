/*
 * Works out a caller name for a call and the display name shown for it. bindContact starts a
 * background task that matches a number against contacts. That number is the one set by
 * setToNumber, or, if that gives no name, the live call's remote number. The task stores the name,
 * device contact and photo ids, or extension mailbox id and profile image in volatile fields, so
 * getters on other threads see the writes, and then notifies a listener. getDisplayName combines
 * that stored name with CallInfo and SIP message data in a fixed priority order. Static helpers
 * format queue-call caller info and map parked-call numbers.
 */
package com.ixlevan.android.wtl.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.parklocations.ParkLocation;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.wtl.client.CallInfo;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.util.List;

public class CallNameResolver {

	/**
	 * Stays -1 unless a matched device contact is found; written by the background task.
	 */
	private volatile long contactId = -1;
	/**
	 * Holds the device contact's SIM hash when it is positive, otherwise -1.
	 */
	private volatile long photoId = -1;
	private volatile String extMailboxId;
	private volatile ProfileImage profileImage;
	private volatile String contactName = null;
	/**
	 * Latest lookup task; bindContact cancels and replaces it, cancelBind cancels and clears it.
	 */
	private BindContactTask bindTask = null;
	private volatile String toNumber = null;
	/**
	 * Tie-breaker used when one number matches several contacts.
	 */
	private volatile String matchName = null;

	public CallNameResolver() {

	}

	public void setMatchName(String matchName) {
		this.matchName = matchName;
	}

	public long getContactId() {
		return this.contactId;
	}

	public String getContactName() {
		return this.contactName;
	}

	public ProfileImage getProfileImage() {
		return this.profileImage;
	}

	public String getExtMailboxId() {
		return extMailboxId;
	}

	public String getToNumber() {
		return toNumber;
	}

	/**
	 * Null or empty input is ignored, so a previously set number is kept.
	 */
	public void setToNumber(String number) {
		if (number != null && number.length() > 0) {
			toNumber = number;
		}
	}

	/**
	 * Does nothing once a name is bound; cancelBind clears the name so a new lookup can run. A
	 * pending task is cancelled before the new one starts, so the cancelled task does not reach
	 * the listener.
	 */
	public void bindContact(long callSessionId,
							BindContactListener bindContactListener) {
		if (contactName == null) {
			if (bindTask != null) {
				bindTask.cancel(true);
			}
			bindTask = new BindContactTask(callSessionId, bindContactListener);
			bindTask.execute();
		}
	}

	public void cancelBind() {
		Logger3.warn("RC[Contact]", "cancelBindContact");
		if (bindTask != null) {
			bindTask.cancel(true);
			bindTask = null;
		}
		// Clearing the name is what lets the next bindContact start a fresh lookup.
		contactName = null;
	}

	private class BindContactTask extends AsyncTask<Void, Void, Void> {

		long bindContactId;

		BindContactListener listener;

		public BindContactTask(long callSessionId,
							   BindContactListener bindContactListener) {
			bindContactId = callSessionId;
			listener = bindContactListener;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Drops this worker thread to the lowest priority so the lookup yields CPU to other
			// threads.
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

			Logger3.info("RC[Contact]", "BindContactCmd Starting...");

			// resolve the contact name
			if (toNumber != null) {
				try {

					// A parked-call number is replaced by the park location's from-number before
					// matching.
					String number = resolveParkedNumber(toNumber);
					MatchedContact contact = null;
					List<MatchedContact> contacts = null;
					if (!TextUtils.isEmpty(number)) {
						contacts = ContactMatcher.matchContact(
								IxleVanApp.getAppContext(), number).contacts;
					}
					if (contacts != null) {
						int size = contacts.size();
						// Exactly one match is taken as is. With several, a contact is kept only
						// if exactly one fullName equals matchName. With three matches, two of
						// them named "Ann", and matchName "Ann", the count is 2 and the result is
						// null. A null matchName never equals a non-null name, so it also yields
						// null.
						if (size == 1) {
							contact = contacts.get(0);
						} else if (size > 1) {
							int nameMatchCount = 0;
							for (MatchedContact matchedContact : contacts) {
								if (matchedContact.fullName != null
										&& TextUtils.equals(
												matchedContact.fullName,
												matchName)) {
									nameMatchCount++;
									contact = matchedContact;
								}
							}
							if (nameMatchCount > 1) {
								contact = null;
							}
						}
					}

					String name = null;
					// A name comes only from a matched primary contact; when fullName equals
					// subtitle, displayName is used instead.
					if (contact != null && contact.isMatched && contact.isPrimary) {
						name = contact.fullName;
						if (contact.fullName != null && contact.fullName.equals(contact.subtitle)) {
							name = contact.displayName;
						}

						DeviceContact item = null;
						// Device contacts supply photo and contact ids. Cloud company contacts
						// instead fill extMailboxId and profileImage through the extensions query.
						if (contact.sourceType == Contact.ContactType.DEVICE) {
							item = (DeviceContact) ContactManager.getInstance().getContact(
									Contact.ContactType.DEVICE, contact.recordId, true);
							if (item != null) {
								photoId = item.getSimHash() > 0 ? item.getSimHash() : -1;
                                contactId = item.getPersonalId();
							}
						} else if (contact.sourceType == Contact.ContactType.CLOUD_COMPANY) {
							loadExtensionInfo(contact.recordId);
						}
					}
					Logger3.verbose("RC[Contact]", "BindContactCommand, name : " + name + " photoId : " + photoId
							+ " to_number_tbd=" + toNumber);
					// Assigned even when null, which is what makes the call-based fallback below
					// run.
					contactName = name;

				} catch (Throwable e) {
					Logger3.errorWithStack("RC[Contact]", "BindContactCommand: error to_number_tbd=" + toNumber, e);
				}
			}

			// resolve the contact name from the current call if not yet.
			if (contactName == null) {
				try {
					TelephonyCall call = PhoneManager.getTelephonyCallById(bindContactId);
					// A finished or terminated call yields no name, and contactName stays null.
					if (call != null && call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
						String number = null;

						// Incoming calls use the caller's number as is. Outgoing calls use the
						// dialed number after parked-number mapping.
						if (call.callInfo().isIncoming()) {
							number = call.callInfo().from();
						} else {
							number = resolveParkedNumber(call.callInfo().to());
						}
						Logger3.info("RC[Contact]", "BindContactCommand: number=" + number);

						String name = null;
						// The literal "anonymous" maps to the localized anonymous label without
						// any contact lookup.
						if ("anonymous".equalsIgnoreCase(number)) {
							name = IxleVanApp.getAppContext().getString(
									R.string.call_name_anonymous);
						} else if (!TextUtils.isEmpty(number)) {
							MatchedContact contact = null;
							List<MatchedContact> contacts = ContactMatcher.matchContact(
									IxleVanApp.getAppContext(), number).contacts;
							if (contacts != null) {
								int size = contacts.size();
								if (size == 1) {
									contact = contacts.get(0);
								} else if (size > 1) {
									int nameMatchCount = 0;
									for (MatchedContact matchedContact : contacts) {
										if (matchedContact.fullName != null
												&& TextUtils.equals(
														matchedContact.fullName,
														matchName)) {
											nameMatchCount++;
											contact = matchedContact;
										}
									}
									if (nameMatchCount > 1) {
										contact = null;
									}
								}
							}

							if (contact != null && contact.isMatched && contact.isPrimary) {
								name = contact.fullName;
								if (contact.fullName != null && contact.fullName.equals(contact.subtitle)) {
									name = contact.displayName;
								}

								DeviceContact item = null;
								if (contact.sourceType == Contact.ContactType.DEVICE) {
									item = (DeviceContact) ContactManager.getInstance()
											.getContact(Contact.ContactType.DEVICE,contact.recordId, true);
									if (item != null) {
										photoId = item.getSimHash() > 0 ? item.getSimHash() : -1;
                                        contactId = item.getPersonalId();
									}
								} else if (contact.sourceType == Contact.ContactType.CLOUD_COMPANY) {
									loadExtensionInfo(contact.recordId);
								}
							}
						}
						Logger3.verbose("RC[Contact]", "BindContactCommand, name : " + name + " photoId : " + photoId);
						contactName = name;
					}
				} catch (Throwable e) {
					Logger3.errorWithStack("RC[Contact]", "BindContactCommand: error", e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyListener(result);
		}

		/**
		 * Runs on the main thread after doInBackground. The listener is skipped if the task was
		 * cancelled, and it receives the session id given to bindContact.
		 */
		protected void notifyListener(Void result) {
			super.onPostExecute(result);
			if (!isCancelled() && listener != null) {
				listener.onContactBound(bindContactId);
			}
		}
	}

	public interface BindContactListener {
		public void onContactBound(long callSessionId);
	}

	/**
	 * Removes every "prk" and looks up the remainder as a park location, so "prk801" looks up
	 * "801". It returns that location's from-number, or the input unchanged when there is no such
	 * location or an exception is thrown.
	 */
	public static String resolveParkedNumber(final String number) {
		try {
			if (!TextUtils.isEmpty(number) && number.contains("prk")) {
				String location = number.replace("prk", "");
				ParkLocation parkLocation = ParkLocationStore.getInstance().getLocation(location);

				if (parkLocation != null) {
					return parkLocation.getFromNumber();
				}
			}
		} catch (Exception e) {
			Logger3.error("RC[Contact]", e.getMessage());
		}
		return number;
	}

	public String getDisplayName(CallInfo callInfo, SipMessageInput msg, String peerNumber, final String SipMessagePeerName) {

		String displayName = "", name = "";
		// Get name for call queue
		if (callInfo.isQueueCall()) {
			name = callInfo.name();
			name = formatDisplayNumber(callInfo,
					hasCallerIdName(callInfo) && contactName != null && !callInfo.isUnknown(contactName) && !IxleVanApp.getAppContext().getString(
						R.string.call_name_anonymous).equals(contactName) ? appendCallInfo(
								callInfo, contactName) : name);
			if (!TextUtils.isEmpty(name)) {
				return name;
			}
		}

		// Priority chain: a call name containing "anonymous" in any case gives "". Next come the
		// bound contact name, then "" for special caller names, then a phone-book lookup falling
		// back to the SIP call name, then the peer name argument, then the message body's
		// from-name, and last an own-contact lookup.
		if (callInfo.name() != null
				&& callInfo.name().toLowerCase().contains("anonymous")) {
			displayName = "";
		} else if (contactName != null && !callInfo.isUnknown(contactName)) {
			displayName = contactName;
		} else if (UserInfoUtils.isSpecialCallerName(callInfo.name())) {
			// Do not show spam or unknown
			displayName = "";
		} else if (!callInfo.isUnknown(callInfo.name())) {
			// Show regular name
			// Try to look up in local phone book first
			displayName = lookupContactName(IxleVanApp.getAppContext(), callInfo.from());
			// Then use call info from SIP if not found in phone book
			if (TextUtils.isEmpty(displayName)) {
				displayName = callInfo.name();
			}
		} else if (!callInfo.isUnknown(SipMessagePeerName)) {
			// Use name from sip message
			displayName = SipMessagePeerName;
		} else if (msg != null && msg.getBody() != null
				&& !TextUtils.isEmpty(msg.getBody().getFromName())) {
			if (UserInfoUtils.isSpecialCallerName(callInfo.name())) {
				displayName = "";
			} else {
				displayName = msg.getBody().getFromName();
			}
		} else {
			// The number falls back to peerNumber only when callInfo.to() is null. It is converted
			// to E.164 before the own-contact lookup.
			String number = peerNumber;
			if (callInfo.to() != null) {
				number = resolveParkedNumber(callInfo.to());
			}

			number = PhoneParserProvider.formatE164(callInfo.isIncoming() ? callInfo
					.from() : number);
			displayName = ContactMatcher.getOwnContactName(number);
			if (TextUtils.isEmpty(displayName)) {
				// Try to look up in local phone book
				displayName = lookupContactName(IxleVanApp.getAppContext(), callInfo.from());
				if (TextUtils.isEmpty(displayName)) {
					// Then use call info from SIP if not found in phone book
					displayName = callInfo.name();
				}
			}
		}

		return displayName;
	}

    /**
     * True when either the primary or the additional info type is "CallerIdName".
     */
    private static boolean hasCallerIdName(CallInfo info) {
        return "CallerIdName".equals(info.getPrimaryCallInfoType())
                || "CallerIdName".equals(info.getAdditionalCallInfoType());
    }

    /**
     * With name "Ann": primary CallerIdName and additional None gives "Ann"; both CallerIdName
     * gives "Ann - Ann"; primary CallerIdName with other info X gives "Ann - X". Additional
     * CallerIdName with primary None gives "Ann"; with primary info Y it gives "Y - Ann". If
     * neither type is CallerIdName, the result is "".
     */
    private static String appendCallInfo(CallInfo info, String name) {
        if ("CallerIdName".equals(info.getPrimaryCallInfoType()))
            if ("None".equals(info.getAdditionalCallInfoType()))
                return name;
            else if ("CallerIdName".equals(info.getAdditionalCallInfoType())) {
                return name + " - " + name;
            } else {
                return name + " - "
                        + (TextUtils.isEmpty(info.getAdditionalCallInfoValue()) ? ""
                        : info.getAdditionalCallInfoValue());
            }
        else if ("CallerIdName".equals(info.getAdditionalCallInfoType()))
            if ("None".equals(info.getPrimaryCallInfoType()))
                return name;
            else {
                return (TextUtils.isEmpty(info.getPrimaryCallInfoValue()) ? ""
                        : info.getPrimaryCallInfoValue()) + " - " + name;
            }
        else
            return "";
    }

    /**
     * Splits on "-" and keeps only the first two trimmed parts, reformatting each numeric part in
     * local canonical form. They are rejoined with " - " unless either info type is "None". Null
     * gives null; "-" splits into an empty array and is returned unchanged, as is a string whose
     * two parts are both empty.
     */
    public static String formatDisplayNumber(CallInfo info, String fullNumber) {
        if (fullNumber == null)
            return null;
        String[] temp = fullNumber.split("-");
        if (temp.length == 0)
            return fullNumber;
        String primaryNumber = temp[0].trim();
        String secondNumber = (temp.length > 1 ? temp[1].trim() : "");
        if (TextUtils.isEmpty(primaryNumber) && TextUtils.isEmpty(secondNumber))
            return fullNumber;

        String formatfirst = TextUtils.isEmpty(primaryNumber)
                || !MessageValidator.isNumericPhone(primaryNumber) ? primaryNumber
                : PhoneParserProvider.formatLocalCanonical(primaryNumber);
        String formateSecond = TextUtils.isEmpty(secondNumber)
                || !MessageValidator.isNumericPhone(secondNumber) ? secondNumber
                : PhoneParserProvider.formatLocalCanonical(secondNumber);

        return formatfirst
                + ("None".equals(info.getPrimaryCallInfoType())
                || "None".equals(info.getAdditionalCallInfoType()) ? "" : " - ")
                + formateSecond;
    }

	/**
	 * A queue call whose caller info is a number, or whose caller number is unknown.
	 */
	public static boolean isQueueNumberCall(CallInfo info) {
		return info.isQueueCall()
				&& ("CallerIdNumber".equals(info.getPrimaryCallInfoType())
				|| "CallerIdNumber".equals(info.getAdditionalCallInfoType()) || info
						.isUnknown(info.from()));
	}

	/**
	 * Queries the current mailbox's extensions table, matching recordId against either _id or
	 * ext_mailboxId. Only the first row is read; with no row, extMailboxId and profileImage keep
	 * their earlier values.
	 */
	private void loadExtensionInfo(long recordId) {
		Context context = IxleVanApp.getAppContext();
		long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = UriHelper.buildProviderUriForMailbox("extensions", currentMailboxId);
		Cursor cursor =  resolver.query(uri, null, "_id = ? OR ext_mailboxId = ? ", new String[] {String.valueOf(recordId),
				String.valueOf(recordId)}, null);
		if (cursor != null && cursor.moveToFirst()) {
			extMailboxId = cursor.getString(cursor.getColumnIndex("ext_mailboxId"));
			ProfileImage image = new ProfileImage();
			image.setEtag(cursor.getString(cursor.getColumnIndex("Etag")));
			image.setUri(cursor.getString(cursor.getColumnIndex("profileImage")));
			profileImage = image;
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Returns a name only for a single primary match. Unlike the bind task, it does not check
	 * isMatched and does not use matchName; any other case gives "".
	 */
	private String lookupContactName(final Context context, final String phoneNumber) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			List<MatchedContact> contacts = ContactMatcher.matchContact(context, phoneNumber).contacts;
			if (contacts != null && contacts.size() == 1) {
				MatchedContact contact = contacts.get(0);
				if (contact != null && contact.isPrimary) {
					return contact.fullName;
				}
			}
		}
		return "";
	}
}
