/*
 * Turns message rows from the provider into MessageRecord and MatchedContact objects, and starts
 * or runs the message list queries that produce those rows. parseMessageHeader fills the fields a
 * list row needs, and parseMessageDetails builds on it with the detail columns, optionally
 * scanning the subject for conference dial-in numbers and an access code. buildContact reads the
 * cached number-validity flag and, for a row not yet checked, parses the message text and stores
 * the result back through MessageUtils. SelectionBuilder turns a keyword and list mode into a SQL
 * selection with matching arguments, which the query methods pair with a URI chosen by list mode.
 */
package com.ixlevan.android.messages;

import static com.lorsatec.android.config.SharedState.__DEBUG;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps rows read in MessageProjection column order into MessageRecord and MatchedContact objects,
 * and builds the selections and URIs for list modes 11 to 14. Every column index below depends on
 * that projection order.
 */
public class MessagesQuery {
	/**
	 * One ASCII letter or digit; indexOfAlnum uses it to skip separators that follow a dial-in
	 * label.
	 */
	private static Pattern alnumPattern = Pattern.compile("[a-zA-Z0-9]");

	/**
	 * Column 17 is a validity flag, where -1 means not yet checked, 0 means invalid and anything
	 * else valid, and column 18 holds the number text that goes with it.
	 */
	public static ContactMatchData.MatchedContact buildContact(Context ctx,
			Cursor cursor) {
		ContactMatchData.MatchedContact result = new ContactMatchData.MatchedContact();
		long isNumValid = cursor.getLong(17);
		String numValid = cursor.getString(18);

		// For an unchecked row, the message text is parsed once and the result is written back
		// with updateValidBind, so later reads of the same row skip the parse.
		if (isNumValid == -1) {
			numValid = MessageUtils.getMessageText(cursor);
			PhoneParser phoneParser = PhoneParserProvider
					.createParser(numValid);
			boolean isValid = phoneParser != null && !phoneParser.isEmpty();
			long msgId = cursor.getLong(0);
			MessageUtils.updateValidBind(ctx, msgId, isValid, numValid);
			isNumValid = isValid ? 1 : 0;
		}

		// An invalid row returns an unmatched contact with every other field left at its default.
		if (isNumValid == 0) {
			result.isMatched = false;
		} else {
			// The stored number is parsed again here, so a row flagged valid still comes out
			// unmatched if the parser returns null or an empty result.
			result.displayName = numValid;
			result.parser = PhoneParserProvider
					.createParser(result.displayName);
			result.isMatched = (result.parser != null && !result.parser
					.isEmpty());
			result.fullName = cursor.getString(22);

			if (result.isMatched) {
				// A positive column 19 marks a primary match; only then are the creation time,
				// source type, subtitle and phone label filled.
				result.isPrimary = cursor.getLong(19) <= 0 ? false : true;
				if (result.isPrimary) {
					result.createdAt = cursor.getLong(21);
					// recordId and createdAt both take the column 21 value.
					result.recordId = result.createdAt;
					result.fullName = cursor.getString(22);
					// Column 20 must hold a valid ContactType ordinal, since an out-of-range value
					// makes the array lookup throw.
					result.sourceType = Contact.ContactType.values()[cursor
							.getInt(20)];
					result.subtitle = cursor.getString(23);
					result.phoneLabel = cursor.getString(41);
				}
			}
		}

		return result;
	}

	/**
	 * Passes applyDisplayFormat as false, so the subject is never scanned and conferenceList stays
	 * unset.
	 */
	public static MessageRecord parseMessage(Context context, Cursor cursor) {
		return parseMessageDetails(context, cursor, false);
	} // parseMessage

	/**
	 * Starts from parseMessageHeader and then sets or overwrites detail fields; readStatus in
	 * particular is recomputed below, replacing the header's value.
	 */
	public static MessageRecord parseMessageDetails(Context context,
			Cursor cursor, boolean applyDisplayFormat) {
		MessageRecord item = parseMessageHeader(cursor);

		String subject = cursor.getString(28);
		if (!TextUtils.isEmpty(subject)) {
			item.subject = subject;

			// A positive column 48 marks the row selected; with display formatting on, the subject
			// is scanned with formatted numbers and the mark is cleared again when no dial-in
			// number is found.
			boolean hasAttachments = cursor.getInt(48) > 0 ? true : false;
			if (hasAttachments) {
				item.isSelected = true;
				if (applyDisplayFormat) {
					applyDialInInfoDetailed(context, subject, item, true);
					if (item.conferenceList == null
							|| item.conferenceList.size() == 0) {
						item.isSelected = false;
					}
				}
			} else {
				item.isSelected = false;
			}
		}

		String deliveryErrorCode = cursor.getString(33);
		if (!TextUtils.isEmpty(deliveryErrorCode))
			item.deliveryErrorCode = deliveryErrorCode;

		String fromLocation = cursor.getString(31);
		if (!TextUtils.isEmpty(fromLocation))
			item.fromLocation = fromLocation;

		String toLocation = cursor.getString(32);
		if (!TextUtils.isEmpty(toLocation))
			item.toLocation = toLocation;

		String messageStatus = cursor.getString(37);
		if (!TextUtils.isEmpty(messageStatus))
			item.messageStatus = messageStatus;

		item.toPhone = cursor.getString(10);

		String toName = cursor.getString(11);
		if (!TextUtils.isEmpty(toName))
			item.toName = toName;

		String fromName = cursor.getString(9);
		if (!TextUtils.isEmpty(fromName))
			item.fromName = fromName;

		item.draftToPhone = cursor.getString(34);
		item.draftFromPhone = cursor.getString(35);
		item.syncStatus = cursor.getInt(13);
		item.oriNumber = cursor.getString(23);

		item.duration = cursor.getInt(38);
		// A zero in column 38 falls back to column 6, so the duration is non-zero whenever either
		// column is.
		if (item.duration == 0) {
			item.duration = cursor.getInt(6);
		}

		// When an amount column is present, the message counts as read only if it equals the
		// readStatus column: amount 3 with readStatus 3 gives 1, amount 3 with readStatus 2 gives
		// 0.
		if (cursor.getColumnIndex("amount") == -1) {
			item.readStatus = cursor.getInt(12); // Skip the arrangement of
													// amount column if it is
													// not existed in the cursor
		} else if (cursor.getInt(cursor.getColumnIndex("amount")) == cursor
				.getInt(cursor.getColumnIndex("readStatus"))) {
			item.readStatus = 1;
		} else {
			item.readStatus = 0;
		}

		item.locallyDeleted = cursor.getInt(15);
		item.fileExtension = cursor.getString(5);
		item.availability = cursor.getInt(24);
		item.restErrorCode = cursor.getInt(36);

		item.transcriptionText = cursor.getString(43);
		item.transcriptionSyncStatus = cursor.getInt(44);
		item.transcriptStatus = DatabaseTables.parseTranscriptStatus(cursor
				.getString(46));
		item.draftAttachPath = cursor.getString(51);

		return item;

	}

	/**
	 * Compares both strings lowercased, so the match ignores case; returns null when the label is
	 * absent, otherwise the label and the position of its first occurrence.
	 */
	private static KeywordMatch matchLabel(Context ctx, String text, int labelStringId) {
		KeywordMatch match = null;
		String label = ctx.getResources().getString(labelStringId);
		if (text.toLowerCase().contains(label.toLowerCase())) {
			match = new KeywordMatch();
			match.matchedText = label;
			match.found = true;
			match.index = text.toLowerCase().indexOf(label.toLowerCase());
		}
		return match;
	}

	/**
	 * Passes showNumbers as false, so extracted numbers keep their stripped digits instead of the
	 * local canonical format.
	 */
	public static boolean applyDialInInfo(Context ctx, String text,
			MessageRecord item) {
		return applyDialInInfoDetailed(ctx, text, item, false);
	}

	// Extracts the conference dial-in numbers and the participant access code from the text
	public static boolean applyDialInInfoDetailed(Context ctx, String text,
			MessageRecord item, boolean showNumbers) {
		// Returns true only when both labels are found with the dial-in label ending at or before
		// the participant label, at least one number of seven or more characters is kept, and an
		// access code of 1 to 20 characters follows.
		boolean infoCollected = false;

		// Each lookup takes the first label in its array that occurs anywhere in the text, so
		// array order, not text position, decides which label is used.
		KeywordMatch dialInMatch = findLabelMatch(ctx, text, dialInLabels);
		KeywordMatch participantMatch = findLabelMatch(ctx, text,
				participantLabels);

		if (dialInMatch != null && participantMatch != null) {
			int dialInEndIndex = dialInMatch.index
					+ dialInMatch.matchedText.length();
			int participantIndex = participantMatch.index;
			// With labels out of order nothing on the item is changed; otherwise conferenceList is
			// set even if it ends up empty. Example: a dial-in label ending at index 10 and a
			// participant label starting at 40 make the numbers come from characters 10 to 39.
			if (dialInEndIndex <= participantIndex) {

				item.conferenceList = new ArrayList<String>();
				String dialInInbodyText = text.substring(dialInEndIndex,
						participantIndex);

				// With no letter or digit in the region, the whole region is kept.
				int alnumLocation = indexOfAlnum(dialInInbodyText);
				if (alnumLocation == -1)
					alnumLocation = 0;

				dialInInbodyText = dialInInbodyText.substring(alnumLocation);
				// Each line yields at most one number and one name, and lines without a long
				// enough number add nothing.
				String dialInNumbers[] = dialInInbodyText.split("\n");
			     String number = null;
				for (String element : dialInNumbers) {
					// Matches the first run of digits, with an optional leading plus, joined by
					// spaces, hyphens or parentheses; the separators are then removed. Example:
					// "Toll +1 (650) 555-0100" gives "+16505550100", and the name pattern below
					// takes "Toll".
					String regEx = "(\\+?\\d+(\\) | \\(|\\)| |-|\\(|\\d)?)+";
					Pattern pat = Pattern.compile(regEx);
					Matcher mat = pat.matcher(element);
					if (mat.find()) {
						number = mat.group().replaceAll("(\\)|\\(| |-)", "");
						if (__DEBUG)
							Logger3.error("[RC]MessagesQuery", "number:"+number);
					} else {
						number = null;
					}
					String name = null;

					String regExName = "[A-Za-z]+";
					String language = LocaleManager.getInstance()
							.getConfiguration().getLocale().getLanguage();
					boolean languageEnabled = Locale.FRENCH.getLanguage()
							.equals(language);
					// In a French locale a name may keep dots and hyphens between letter runs, and
					// the cleanup below leaves hyphens in; otherwise only the first run of ASCII
					// letters is taken and hyphens are stripped.
					regExName = languageEnabled ? "([A-Za-z]+[.-]*)+"
							: regExName;
					pat = Pattern.compile(regExName);
					mat = pat.matcher(element);

					if (mat.find()) {
						name = mat.group();
						name = name.replaceAll(
								languageEnabled ? "(\\)|\\(| |)"
										: "(\\)|\\(| |-)", "");
						if (__DEBUG)
							Logger3.error("[RC]MessagesQuery", "number:"+name);
					} else {
						name = null;
					}
					// The length check counts a leading plus, so "123-45", stripped to "12345", is
					// dropped.
					if (number != null && !number.isEmpty()
							&& number.length() >= 7) {
						if (name != null && !name.isEmpty()) {
							// Name and number are joined by two spaces; showNumbers switches the
							// number to the local canonical format.
							String dsipName = showNumbers ? name
									+ "  "
									+ PhoneParserProvider
											.formatLocalCanonical(number.trim())
									: name + "  " + number.trim();
							item.conferenceList.add(dsipName);
						} else {
							String dsipName = showNumbers ? PhoneParserProvider
									.formatLocalCanonical(number.trim())
									: number.trim();
							item.conferenceList.add(dsipName);
						}
					}

				}

				// The code is searched only when a number was kept, from the start of the
				// participant label onward.
				if (item.conferenceList.size() != 0) {

					String participantInbodyText = text.substring(participantIndex);

					// displayCode keeps the original separators while code has them removed: "12
					// 34-56" gives a display code of "12 34-56" and a code of "123456".
					String regEx = "(\\d+(\\) | \\(|\\)| |-|\\(|\\d)*)+";

					Pattern pat = Pattern.compile(regEx);
					Matcher mat = pat.matcher(participantInbodyText);
					if (mat.find()) {
						String displayCode = mat.group();
						String code = displayCode.replaceAll("(\\)|\\(| |-)",
								"");
						if (__DEBUG)
							Logger3.error("[RC]MessagesQuery",
									"displayAccess:" + displayCode + "; "
											+ "access:" + code);
						if (code != null && code.length() >= 1 && code.length() <= 20) {
							item.conferenceDisplayCode = displayCode;
							item.conferenceCode = code;
							infoCollected = true;
						}
					}
				}
			}
		}
		return infoCollected;
	}

	/**
	 * Order gives lookup priority in findLabelMatch.
	 */
	private static final int[] dialInLabels = {
			R.string.text_message_dial_in_number_conference,
			R.string.text_message_dial_in_number_conference_other,
			R.string.text_message_dial_in_number_dial,
			R.string.text_message_dial_in_number_dial_other };

	private static final int[] participantLabels = {
			R.string.text_message_participant_access,
			R.string.text_message_participant_code,
			R.string.text_message_participant_only_code };

	/**
	 * Returns the first label in array order that occurs in the text, or null when none does.
	 */
	private static KeywordMatch findLabelMatch(Context context, String text,
			int[] toSearch) {
		KeywordMatch match = null;
		for (int labelId : toSearch) {
			match = matchLabel(context, text, labelId);
			if (match != null)
				break;
		}
		return match;
	}

	private static int indexOfAlnum(String s) {
		Matcher matcher = alnumPattern.matcher(s);
		int result = -1;
		if (matcher.find()) {
			String match = matcher.group();
			result = s.indexOf(match);
		}
		return result;
	}

	public static MessageRecord parseMessageHeader(Cursor cursor) {
		MessageRecord item = new MessageRecord();

		item.rowId = cursor.getLong(0);
		item.msgId = cursor.getLong(2);
		item.messageType = MessageInfo.MessageType.findByOrdinal(cursor.getInt(3));

		// When ContactManager reports a contact address, the name from column 22 is replaced by
		// the number from column 18 in local canonical form, or by its raw text when the parse is
		// empty but the raw text is not blank.
		String displayName = cursor.getString(22);
		String numberValid = cursor.getString(18);
		boolean isContactAddress = ContactManager
				.isContactAddress(displayName);

		if (isContactAddress) {
			// parse number
			PhoneParser phoneParser = PhoneParserProvider
					.createParser(numberValid);
			if (phoneParser != null) {
				if (!phoneParser.isEmpty()) {
					displayName = phoneParser.getLocalCanonical();
				} else {
					if (phoneParser.getAsNumRaw() != null
							&& phoneParser.getAsNumRaw().trim().length() > 0) {
						displayName = phoneParser.getAsNumRaw();
					}
				}
			}
		}
		item.displayName = displayName;

		String messageStatus = cursor.getString(37);
		if (!TextUtils.isEmpty(messageStatus))
			item.messageStatus = messageStatus;

		// A value of -1 leaves conversationId at its default.
		long conversationId = cursor.getLong(29);
		if (conversationId != -1)
			item.conversationId = conversationId;

		String fromPhoneNormalizedNumber = cursor.getString(18);
		if (!TextUtils.isEmpty(fromPhoneNormalizedNumber))
			item.fromPhoneNormalizedNumber = fromPhoneNormalizedNumber;

		item.readStatus = cursor.getInt(12);

		item.timeInMillis = cursor.getLong(7);
		// dateTime is built from the same millisecond value, so the two fields always agree.
		item.dateTime = new java.util.Date(item.timeInMillis);

		String toPhone = cursor.getString(10);
		if (toPhone != null && !TextUtils.isEmpty(toPhone))
			item.toPhone = toPhone;

		String fromPhone = cursor.getString(8);
		if (!TextUtils.isEmpty(fromPhone))
			item.fromPhone = fromPhone;

		item.pagerToDepartment = cursor.getInt(30) > 0;

		String fromExt = cursor.getString(26);
		if (!TextUtils.isEmpty(fromExt))
			item.fromExtPhone = fromExt;

		String toExt = cursor.getString(27);
		if (!TextUtils.isEmpty(toExt))
			item.toExtPhone = toExt;

		item.subject = cursor.getString(28);

		item.direction = cursor.getInt(25);

		item.sendStatus = cursor.getInt(40);

		// Both the unchecked flag (-1) and the invalid flag (0) give false here.
		item.isValidNumber = cursor.getLong(17) <= 0 ? false : true;

		item.attachmentCount = cursor.getInt(42);

		item.mmsAttachmentIds = cursor.getString(49);

		return item;
	}

	/**
	 * Built once per query: the constructor chooses the default or keyword selection, and the
	 * getters return the results. For list mode 12 with no keyword and for modes other than 11 to
	 * 14, the selection stays null, so no filter is applied.
	 */
	static class SelectionBuilder {
		private String selection = null;
		private String[] selectionArgs = null;
		private int listMode;

		SelectionBuilder(String keyword, int listMode, boolean listView) {
			this.listMode = listMode;

			// A keyword made only of separators splits into zero terms and also falls back to the
			// default selection.
			if (TextUtils.isEmpty(keyword))
				buildDefaultSelection(listView);
			else {
				String[] searchTerms = splitSearchTerms(keyword);
				if (searchTerms == null || searchTerms.length == 0)
					buildDefaultSelection(listView);
				else
					buildSelection(searchTerms, listView);
			}
		}

		/**
		 * Splits on runs of Unicode punctuation, marks, separators, symbols and control
		 * characters, so "John Smith" becomes ["John", "Smith"]; a keyword with none of them is
		 * returned whole.
		 */
		String[] splitSearchTerms(String keyword) {
			if (TextUtils.isEmpty(keyword))
				return null;

			Pattern punctiation = Pattern
					.compile("[\\p{P}\\p{M}\\p{Z}\\p{S}\\p{C}]+");
			if (!punctiation.matcher(keyword).find()) {
				return new String[] { keyword };
			} else {
				return punctiation.split(keyword);
			}
		}

		/**
		 * Each term becomes its own clause and the clauses are joined with AND, so a row must
		 * match every term. The term is added once per placeholder, so fieldCount must equal the
		 * number of ? in that mode's clause. Example: mode 13 with "John" and "555" gives two
		 * clauses and six arguments.
		 */
		void buildSelection(String[] terms, boolean listView) {
			StringBuilder sb = new StringBuilder();
			ArrayList<String> arr = new ArrayList<String>();
			for (int i = 0; i < terms.length; i++) {
				String item = terms[i];
				String part2 = null;
				int fieldCount = 0;
				// A term of "unknown" or "blocked" instead matches rows with an empty normalized
				// number and adds no arguments.
				boolean isNumber = isUnknownOrBlocked(item);
				switch (listMode) {
				case 11:
					if (listView) {
						fieldCount = isNumber ? 0 : 3;
						part2 = isNumber ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND MsgType IN (1,2) AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))"
								: "(display_name LIKE '%' || ? || '%' OR REST_transcription_text LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' ) AND MsgType IN (1,2)";
					} else {
						fieldCount = isNumber ? 0 : 4;
						part2 = isNumber ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))"
								: "display_name LIKE '%' || ? || '%' OR REST_transcription_text LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' "
										+ "OR (REST_subject LIKE '%' || ? || '%' AND MsgType IN (10,20,1))";
					}
					// In list view both clause kinds also get the availability filter.
					part2 += listView ? " AND ((RCM_REST_API=0 AND locally_deleted=0) OR (RCM_REST_API=1 AND REST_availability=0))"
							: "";
					break;
				case 12:
					fieldCount = isNumber ? 0 : 3;
					part2 = isNumber ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 )) AND MsgType IN (10,20) AND REST_availability=0"
							: "display_name LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' OR REST_subject LIKE '%' || ? || '%'";
					break;
				case 13:
					fieldCount = isNumber ? 0 : 3;
					part2 = isNumber ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 )) AND MsgType=1"
							: "(display_name LIKE '%' || ? || '%' OR REST_transcription_text LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' ) AND MsgType=1 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
					break;
				case 14:
					fieldCount = isNumber ? 0 : 2;
					part2 = isNumber ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 )) AND MsgType=2"
							: "(display_name LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' ) AND MsgType=2 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
					break;
				}

				// The parentheses keep each term's OR alternatives grouped before the AND join.
				sb.append("(" + part2 + ")");
				for (int j = 0; j < fieldCount; j++) {
					arr.add(item);
				}
				if (i < terms.length - 1)
					sb.append(" AND ");
			}

			selection = sb.toString();
			selectionArgs = new String[arr.size()];
			selectionArgs = arr.toArray(selectionArgs);
		}

		/**
		 * Compares the whole term, ignoring case, so "Unknown" qualifies but "unknowns" does not.
		 */
		private boolean isUnknownOrBlocked(String item) {
			return "unknown".equalsIgnoreCase(item)
					|| "blocked".equalsIgnoreCase(item);
		}

		/**
		 * Mode 11 filters only in list view; the arguments stay null because none of these
		 * selections has placeholders.
		 */
		void buildDefaultSelection(boolean listView) {

			switch (listMode) {
			case 11:
				if (listView)
					selection = "(MsgType=1 OR MsgType=2) AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
				break;
			case 12:
				break;
			case 13:
				selection = "MsgType=1 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
				break;
			case 14:
				selection = "MsgType=2 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";

				break;
			}
		}

		public String getSelection() {
			return selection;
		}

		public String[] getSelectionArgs() {
			return selectionArgs;
		}
	}

	/**
	 * Cancels any not-yet-started operation with the same token before starting the new one. Modes
	 * 13 and 14 give their own selection and newest-first order; other modes pass a null selection
	 * and sort order to the chosen URI.
	 */
	public static void startAsyncMsgListQuery(AsyncQueryHandler queryHandler,
			int query_token, int listMode) {
		Logger3.verbose("[RC]MessagesQuery",
				"startAsyncMsgListQuery(AsyncQueryHandler, int, int): listMode = "
						+ listMode);
		queryHandler.cancelOperation(query_token);

		final Uri uri;
		String selection = null;
		String sortOrder = null;

		switch (listMode) {
		case 11:
			uri = UriHelper.buildMessageUri("query_all_message");
			break;
		case 12:
			uri = UriHelper.buildMessageUri("query_text_messages");
			break;
		case 13:
			uri = UriHelper.buildProviderUriForMailbox(
					"messages", UserSettings.getInstance()
							.getCurrentMailboxId());
			selection = "MsgType=1 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
			sortOrder = "CreateDate DESC";
			break;
		case 14:
			uri = UriHelper.buildProviderUriForMailbox(
					"messages", UserSettings.getInstance()
							.getCurrentMailboxId());
			selection = "MsgType=2 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
			sortOrder = "CreateDate DESC";
			break;
		default:
			uri = UriHelper.buildMessageUri("query_all_message");
			break;
		}

		if (uri != null) {
			queryHandler.startQuery(query_token, null, uri,
					MessageProjection.COLUMNS, selection, null, sortOrder);
		}
	}

	/**
	 * Builds a list-view selection from the keyword, queries the text-message URI for mode 12 and
	 * the current mailbox's messages URI for every other mode, and orders the rows newest first.
	 * Unlike startAsyncMsgListQuery, it does not cancel earlier operations.
	 */
	static void startMsgListQuery(AsyncQueryHandler queryHandler,
			int msgListToken, int listMode, String keyword) {
		Logger3.verbose("[RC]MessagesQuery",
				"startMsgListQuery(AsyncQueryHandler, int, int, String): listMode = "
						+ listMode);
		SelectionBuilder sb = new SelectionBuilder(keyword, listMode, true);
		String selection = sb.getSelection();
		String[] selectionArgs = sb.getSelectionArgs();

		Uri uri = null;
		switch (listMode) {
		case 11:
			uri = UriHelper.buildProviderUriForMailbox(
					"messages", UserSettings.getInstance()
							.getCurrentMailboxId());
			break;
		case 12:
			uri = UriHelper.buildMessageUri("query_text_messages");
			break;
		case 13:
			uri = UriHelper.buildProviderUriForMailbox(
					"messages", UserSettings.getInstance()
							.getCurrentMailboxId());
			break;
		case 14:
			uri = UriHelper.buildProviderUriForMailbox(
					"messages", UserSettings.getInstance()
							.getCurrentMailboxId());
			break;
		default:
			uri = UriHelper.buildProviderUriForMailbox(
					"messages", UserSettings.getInstance()
							.getCurrentMailboxId());
			break;
		}

		queryHandler.startQuery(msgListToken, null, uri,
				MessageProjection.COLUMNS, selection, selectionArgs,
				"CreateDate DESC");
	}

	/**
	 * index is the position of matchedText in the lowercased text; a match object is created only
	 * when the label was found.
	 */
	private static class KeywordMatch {
		boolean found;
		String matchedText;
		int index;
	}

	/**
	 * Runs on the calling thread with the non-list-view selection; unlike startMsgListQuery, mode
	 * 11 and unknown modes use the all-message URI. The caller owns the returned cursor, which
	 * ContentResolver may return as null.
	 */
	public static Cursor queryMsgList(Context context, int listMode,
			String keyword) {
		Logger3.verbose("[RC]MessagesQuery",
				"startMsgListQuery(): listMode = " + listMode);
		SelectionBuilder sb = new SelectionBuilder(keyword, listMode, false);
		String selection = sb.getSelection();
		String[] selectionArgs = sb.getSelectionArgs();

		Uri uri = null;
		switch (listMode) {
		case 11:
			uri = UriHelper.buildMessageUri("query_all_message");
			break;
		case 12:
			uri = UriHelper.buildMessageUri("query_text_messages");
			break;
		case 13:
			uri = UriHelper.buildProviderUriForMailbox(
					"messages", UserSettings.getInstance()
							.getCurrentMailboxId());
			break;
		case 14:
			uri = UriHelper.buildProviderUriForMailbox(
					"messages", UserSettings.getInstance()
							.getCurrentMailboxId());
			break;
		default:
			uri = UriHelper.buildMessageUri("query_all_message");
			break;
		}
		return context.getContentResolver().query(uri,
				MessageProjection.COLUMNS, selection, selectionArgs,
				"CreateDate DESC");
	}

	/**
	 * Selects rows where either the sync status or the transcription sync status is 1, returning
	 * only the message id and transcription content URI, newest first.
	 */
	public static Cursor queryPendingSync(Context context) {
		String syncStatusValue = String.valueOf(1);
		String[] valuesArray = { syncStatusValue, syncStatusValue };
		String selection = "( sync_status = ? OR REST_transcription_sync_status = ?)";
		Uri uri = UriHelper.buildProviderUriForMailbox("messages",
				UserSettings.getInstance().getCurrentMailboxId());
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "MsgID",
						"REST_transcription_content_uri" },
				selection, valuesArray,
				"CreateDate DESC");

		return cursor;
	}

}
