/*
 * Keeps lazily loaded lists of special phone numbers. They are read from a per-mailbox content
 * provider and filtered by selections on capability flags (VoIP, RingOut, SMS, fax-out) and
 * disabled-reason IDs. Each getter queries once and keeps the result in a public static list
 * shared by the whole process, querying again while that list is null or empty. The matching
 * helpers normalize a dialed number or take a PhoneParser's forms and test them against one list,
 * and isNumberBlocked picks the VoIP or RingOut list by the current network. clearCache empties
 * every list so the next getter call reloads from the provider.
 */
package com.ixlevan.android.ringout;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SpecialNumberCache {

    /**
     * Each list stays null until its getter first runs, so code that reads a field directly
     * instead of through its getter can see null.
     */
    public static ArrayList<String> allNumbers;
    public static ArrayList<String> voipDisabledNumbers;
    public static ArrayList<String> voipEnabledNumbers;
    public static ArrayList<String> voipReason102Numbers;
    public static ArrayList<String> voipReason101Numbers;
    public static ArrayList<String> voipOtherReasonNumbers;
    public static ArrayList<String> voipReason105Numbers;
    public static ArrayList<String> voipReason104Numbers;
    public static ArrayList<String> ringOutDisabledNumbers;
    public static ArrayList<String> ringOutReason102Numbers;
    public static ArrayList<String> ringOutReason101Numbers;
    public static ArrayList<String> ringOutOtherReasonNumbers;
    public static ArrayList<String> ringOutReason105Numbers;
    public static ArrayList<String> smsDisabledNumbers;
    public static ArrayList<String> faxOutDisabledNumbers;

    /**
     * Holds only the first row of its query, or null when there is none.
     */
    private static String smsSpecialNumber;

    // keypad digit for each letter 'a'..'z'
    private static char[] keypadDigits = {'2','2','2','3','3','3','4','4','4','5','5','5','6','6','6','7','7','7','7','8','8','8','9','9','9','9'};

	/**
	 * A null selection asks the provider for every special number row. An empty result is not
	 * kept, so when there are no rows each call queries again.
	 */
	public static ArrayList<String> getAllNumbers() {
		if (SpecialNumberCache.allNumbers == null || SpecialNumberCache.allNumbers.size() <= 0) {
			SpecialNumberCache.allNumbers = queryNumbers(IxleVanApp.getAppContext(), null);
		}
		return allNumbers;
	}

	public static ArrayList<String> getVoipDisabledNumbers() {
		if (SpecialNumberCache.voipDisabledNumbers == null || SpecialNumberCache.voipDisabledNumbers.size() <= 0) {
			SpecialNumberCache.voipDisabledNumbers = queryNumbers(IxleVanApp.getAppContext(), "IS_VOIP_ENABLED=0");
		}
		return voipDisabledNumbers;
	}
	
	/**
	 * The builder yields the selection "IS_VOIP_ENABLED=1".
	 */
	public static ArrayList<String> getVoipEnabledNumbers() {
		if (SpecialNumberCache.voipEnabledNumbers == null || SpecialNumberCache.voipEnabledNumbers.size() <= 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("IS_VOIP_ENABLED");
			sb.append("=");
			sb.append(1);
			SpecialNumberCache.voipEnabledNumbers = queryNumbers(IxleVanApp.getAppContext(), sb.toString());
		}
		return voipEnabledNumbers;
	}

	/**
	 * Numbers with VoIP off for reason N11-102; isNumberBlocked uses this list when VoIP is active
	 * on the current network.
	 */
	public static ArrayList<String> getVoipReason102Numbers() {
		if (SpecialNumberCache.voipReason102Numbers == null || SpecialNumberCache.voipReason102Numbers.size() <= 0) {
			SpecialNumberCache.voipReason102Numbers = queryNumbers(IxleVanApp.getAppContext(), "IS_VOIP_ENABLED=0 AND VOIP_DISABLED_REASON_ID= \"N11-102\"");
		}
		return voipReason102Numbers;
	}

	public static ArrayList<String> getVoipReason101Numbers() {
		if (SpecialNumberCache.voipReason101Numbers == null || SpecialNumberCache.voipReason101Numbers.size() <= 0) {
			SpecialNumberCache.voipReason101Numbers = queryNumbers(IxleVanApp.getAppContext(), "IS_VOIP_ENABLED=0 AND VOIP_DISABLED_REASON_ID= \"N11-101\"");
		}
		return voipReason101Numbers;
	}

	/**
	 * NOT IN leaves out only 101 and 102, so a number disabled for 104 or 105 appears both here
	 * and in its own reason list.
	 */
	public static ArrayList<String> getVoipOtherReasonNumbers() {
		if (SpecialNumberCache.voipOtherReasonNumbers == null || SpecialNumberCache.voipOtherReasonNumbers.size() <= 0) {
			SpecialNumberCache.voipOtherReasonNumbers = queryNumbers(IxleVanApp.getAppContext(), "IS_VOIP_ENABLED=0 AND VOIP_DISABLED_REASON_ID NOT IN (\"N11-101\", \"N11-102\")");
		}
		return voipOtherReasonNumbers;
	}

	public static ArrayList<String> getVoipReason105Numbers() {
		if (SpecialNumberCache.voipReason105Numbers == null || SpecialNumberCache.voipReason105Numbers.size() <= 0) {
			SpecialNumberCache.voipReason105Numbers = queryNumbers(IxleVanApp.getAppContext(), "IS_VOIP_ENABLED=0 AND VOIP_DISABLED_REASON_ID= \"N11-105\"");
		}
		return voipReason105Numbers;
	}
	public static ArrayList<String> getVoipReason104Numbers() {
		if (SpecialNumberCache.voipReason104Numbers == null || SpecialNumberCache.voipReason104Numbers.size() <= 0) {
			SpecialNumberCache.voipReason104Numbers = queryNumbers(IxleVanApp.getAppContext(), "IS_VOIP_ENABLED=0 AND VOIP_DISABLED_REASON_ID= \"N11-104\"");
		}
		return voipReason104Numbers;
	}

	public static ArrayList<String> getRingOutDisabledNumbers() {
		if (SpecialNumberCache.ringOutDisabledNumbers == null || SpecialNumberCache.ringOutDisabledNumbers.size() <= 0) {
			SpecialNumberCache.ringOutDisabledNumbers = queryNumbers(IxleVanApp.getAppContext(), "IS_RINGOUT_ENABLED=0");
		}
		return ringOutDisabledNumbers;
	}

	public static ArrayList<String> getRingOutReason102Numbers() {
		if (SpecialNumberCache.ringOutReason102Numbers == null || SpecialNumberCache.ringOutReason102Numbers.size() <= 0) {
			// Builds the same selection shape as the other reason queries: IS_RINGOUT_ENABLED=0
			// AND RINGOUT_DISABLED_REASON_ID= "N11-102". isNumberBlocked uses this list when VoIP
			// is not active.
			StringBuilder sb = new StringBuilder();
			sb.append("IS_RINGOUT_ENABLED");
			sb.append("=");
			sb.append(0);
			sb.append(" AND ");
			sb.append("RINGOUT_DISABLED_REASON_ID");
			sb.append("=");
			sb.append(" \"N11-102\"");
			SpecialNumberCache.ringOutReason102Numbers = queryNumbers(IxleVanApp.getAppContext(), sb.toString());
		}
		return ringOutReason102Numbers;
	}

	public static ArrayList<String> getRingOutReason101Numbers() {
		if (SpecialNumberCache.ringOutReason101Numbers == null || SpecialNumberCache.ringOutReason101Numbers.size() <= 0) {
			SpecialNumberCache.ringOutReason101Numbers = queryNumbers(IxleVanApp.getAppContext(), "IS_RINGOUT_ENABLED=0 AND RINGOUT_DISABLED_REASON_ID= \"N11-101\"");
		}
		return ringOutReason101Numbers;
	}

	public static ArrayList<String> getRingOutOtherReasonNumbers() {
		if (SpecialNumberCache.ringOutOtherReasonNumbers == null || SpecialNumberCache.ringOutOtherReasonNumbers.size() <= 0) {
			SpecialNumberCache.ringOutOtherReasonNumbers = queryNumbers(IxleVanApp.getAppContext(), "IS_RINGOUT_ENABLED=0 AND RINGOUT_DISABLED_REASON_ID NOT IN (\"N11-101\", \"N11-102\")");
		}
		return ringOutOtherReasonNumbers;
	}

	public static ArrayList<String> getRingOutReason105Numbers() {
		if (SpecialNumberCache.ringOutReason105Numbers == null || SpecialNumberCache.ringOutReason105Numbers.size() <= 0) {
			SpecialNumberCache.ringOutReason105Numbers = queryNumbers(IxleVanApp.getAppContext(), "IS_RINGOUT_ENABLED=0 AND RINGOUT_DISABLED_REASON_ID= \"N11-105\"");
		}
		return ringOutReason105Numbers;
	}

    public static ArrayList<String> getSmsDisabledNumbers() {
        if (SpecialNumberCache.smsDisabledNumbers == null || SpecialNumberCache.smsDisabledNumbers.size() <= 0) {
            SpecialNumberCache.smsDisabledNumbers = queryNumbers(IxleVanApp.getAppContext(), "IS_SMS_ENABLED=0");
        }
        return smsDisabledNumbers;
    }

    public static String getSmsSpecialNumber(){
        // Reloads whenever the kept value is null or empty, so with no matching row each call
        // queries the provider again.
        if (StringUtils.isEmpty(smsSpecialNumber)){
            loadSmsSpecialNumber();
        }

        return smsSpecialNumber;

    }

    private static void loadSmsSpecialNumber(){
        // Takes the SMS-disabled number with reason N11-106. With two or more rows all of them are
        // logged and the first row returned wins, so the result follows the provider's row order.
        List<String> numbers = queryNumbers(IxleVanApp.getAppContext(), "IS_SMS_ENABLED=0 AND SMS_DISABLED_REASON_ID= \"N11-106\"");

        if (numbers.size() > 1){
            StringBuilder sb = new StringBuilder();

            for (String number : numbers) {
                sb.append(number).append(", ");
            }

            Logger3.error("SpecialNumberCacheList", "more than one sms numbers " + sb.toString());
        }

        if (numbers.size() >= 1){
            smsSpecialNumber = numbers.get(0);
        }
        else{
            Logger3.error("SpecialNumberCacheList", "no sms enabled numbers");
            smsSpecialNumber = null;
        }
    }

    public static ArrayList<String> getFaxOutDisabledNumbers() {
        if (SpecialNumberCache.faxOutDisabledNumbers == null || SpecialNumberCache.faxOutDisabledNumbers.size() <= 0) {
            SpecialNumberCache.faxOutDisabledNumbers = queryNumbers(IxleVanApp.getAppContext(), "IS_FAXOUT_ENABLED=0");
        }
        return faxOutDisabledNumbers;
    }
	
	private static ArrayList<String> queryNumbers(Context context, String selection) {
		// Builds the URI for the current mailbox's special_number data and asks for _id and
		// PHONE_NUMBER in rows matching the selection, with no arguments or sort order. It
		// collects PHONE_NUMBER from each row and never returns null. A null cursor gives an empty
		// list. On any exception, rows already read are discarded and an empty list is returned
		// after logging.
		ContentResolver resolver = context.getContentResolver();
		ArrayList<String> numbers = new ArrayList<String>();
		String[] projections = new String[]{"_id", "PHONE_NUMBER"};
        Cursor cursor = null;
		int idIndex;
		Uri uri;
		
		try {
			uri = UriHelper.buildProviderUriForMailbox("special_number", UserSettings.getInstanceFor(context).getCurrentMailboxId());
			cursor = resolver.query(uri, projections, selection, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					idIndex = cursor.getColumnIndex("PHONE_NUMBER");
					numbers.add(cursor.getString(idIndex));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger3.error("SpecialNumberCacheList", "special numbers query failed: " + e.getMessage());
			numbers.clear();
			return numbers;
		} finally {
			// Runs on both the success and the exception path, so the cursor is closed however the
			// query ends.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return numbers;
	}

    /**
     * Checks whether the number, normalized to keypad form, is in the list.
     */
	public static boolean listContains(ArrayList<String> list, String number) {
		// The number is normalized and parsed. After that only the parser's special prefix mask or
		// special number template is compared with the list, never the number itself.
		PhoneParser parser = PhoneParserProvider.createParser(normalizeToKeypad(number));

        String numberLC;

        String specialPrefixMask = parser.getSpecialPrefixMask();

        // With a mask and a non-empty parse, the target is the lower-cased mask plus "%". It can
        // then only match a list entry stored with that literal trailing "%".
        if (!TextUtils.isEmpty(specialPrefixMask) && !parser.isEmpty()){
            numberLC =specialPrefixMask.toLowerCase() + "%";

        }
        else{
            numberLC = TextUtils.isEmpty(parser.getSpecialNumberTemplate()) ?"":parser.getSpecialNumberTemplate().toLowerCase();
        }

        // Each entry is first tested for case-insensitive equality with the target. If the target
        // is non-empty and has an E.164 form, that form is then compared with the entry's E.164
        // form. The first match returns true.
        for (String item : list) {
			String toE164 = PhoneParserProvider.formatE164(item);

			if (item.toLowerCase().equals(numberLC)) {
                return true;
			}

			if(TextUtils.isEmpty(numberLC)) {
                continue;
			}

			// The target's E.164 form is the same on every iteration; when it is empty no entry
			// can match by E.164.
			String fromE164 = PhoneParserProvider.formatE164(numberLC);
			if (TextUtils.isEmpty(fromE164)) {
                continue;
			}
			
			if (fromE164.equals(toE164)) {
                return true;
			}
		}
		
		return false;
	}

    /**
     * Checks whether the parser's original number is in the list.
     */
	public static boolean listContains(ArrayList<String> list, PhoneParser parser) {
		// A null parser gives false without any comparison; otherwise the parser's original text
		// goes through the string overload.
		return (parser != null && listContains(list, parser.getOriginal()));
	}

    /**
     * Invokes listContainsAnyForm with the forms of the parser's number.
     */
    public static boolean listContainsParser(ArrayList<String> list, PhoneParser parser) {
        // Unlike listContains, this compares the original, display and E.164 forms directly by
        // exact equality, with no mask or template.
        return (parser != null && listContainsAnyForm(list
                , parser.getOriginal(), PhoneParserProvider.getDisplayNumber(parser), parser.getE164()));
    }

    /**
     * Checks whether any of the arguments is in the list.
     *
     * @param number assumes number is in original form
     */
    public static boolean listContainsAnyForm(ArrayList<String> list, String number, String displayNumber, String e164){
        // Only number is normalized, so displayNumber and e164 must already be in the list's
        // stored format to match. number must be non-null, because normalizing reads its length.
        number = normalizeToKeypad(number);

        for (String item : list) {
            if (item.equals(number) || item.equals(e164) || item.equals(displayNumber)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param number assumes number is normalized to keypad
     */
    public static boolean matchesParser(String number, PhoneParser parser){
        // The parser's original is normalized before comparing, while its number, E.164 and
        // display forms are compared as they are.
        return number.equals(normalizeToKeypad(parser.getOriginal()))
                ||number.equals(parser.getNumber())
                || number.equals(parser.getE164())
                || number.equals(PhoneParserProvider.getDisplayNumber(parser));
    }

    public static boolean isNumberBlocked(String toNumber, PhoneParser contactParser) {
        boolean isNumberBlocked = false;
        // toNumber is only checked for emptiness; the match itself tests contactParser's original
        // number against the reason-102 list.
        if (!TextUtils.isEmpty(toNumber) && contactParser != null){
            boolean isNumberRemovedFromContacts = listContains(isVoipActiveOnCurrentNetwork() ?
                            SpecialNumberCache.getVoipReason102Numbers() :
                            SpecialNumberCache.getRingOutReason102Numbers()
                    ,contactParser);
            if (isNumberRemovedFromContacts) {
                isNumberBlocked = true;
            }
        }

        return isNumberBlocked;
    }

    public static boolean isVoipActiveOnCurrentNetwork(){
        boolean isVoipAvailable = false;

        // VoIP counts as active only when isVoipEnabledForTos is true and a user setting fits the
        // network: Wi-Fi VoIP on WIFI or FULL, or 3G/4G VoIP on MOBILE or FULL. E.g. Wi-Fi VoIP
        // off, 3G/4G VoIP on and network WIFI gives false.
        Context appContext = IxleVanApp.getAppContext();

        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        if(RcmProviderHelper.isVoipEnabledForTos(appContext)) {
            if(RcmProviderHelper.isUserWifiVoipEnabled(appContext) &&
                    (networkType == NetworkUtils.NetworkType.WIFI || networkType == NetworkUtils.NetworkType.FULL)) {
                isVoipAvailable = true;
            }
            else if(RcmProviderHelper.isUser3g4gVoipEnabled(appContext) &&
                    (networkType == NetworkUtils.NetworkType.MOBILE || networkType == NetworkUtils.NetworkType.FULL)) {

                isVoipAvailable = true;
            }
        }

        return isVoipAvailable;
    }

	public static boolean isInAllNumbers(String toNumber, PhoneParser contactParser){
		boolean isInAllNumbers = false;
		// Here toNumber itself is matched against every special number through the string
		// overload; contactParser only has to be non-null.
		if (!TextUtils.isEmpty(toNumber) && contactParser != null){
			isInAllNumbers = SpecialNumberCache.listContains(getAllNumbers(), toNumber);
		}

		return isInAllNumbers;
	}


    // Letters become keypad digits; digits, '*' and '+' are kept; everything else is dropped.
    private static String normalizeToKeypad(String number){
        StringBuilder stringBuilder = new StringBuilder();

        char ch;
        // Example: "1-800-Flowers" gives "18003569377". The hyphens are dropped, and F, l, o, w,
        // e, r, s become 3, 5, 6, 9, 3, 7, 7.
        for (int i =0 ; i < number.length(); i++){
            ch = number.charAt(i);

            if(ch >= 'A' && ch <= 'Z') {
                // The index is the letter's offset from 'A', so 'S' at offset 18 maps to '7'; the
                // 26 entries cover every letter.
                ch = keypadDigits[ch - 'A'];
            }

            else if (ch != '*' && ch != '+') {
                if (ch >= 'a' && ch <= 'z') {
                    ch = keypadDigits[ch - 'a'];
                } else if (ch < '0' || ch > '9') {
                    // Zero marks a character to drop; a NUL char in the input is therefore dropped
                    // as well.
                    ch = 0;
                }
            }

            if (ch != 0) {
                stringBuilder.append(ch);
            }
        }



        return stringBuilder.toString();
    }

    public static void clearCache() {
        // Lists are emptied in place, not set to null, so any caller holding one sees it empty
        // too. The next getter call finds it empty and replaces it with a newly queried list.
        if (SpecialNumberCache.allNumbers != null && SpecialNumberCache.allNumbers.size() > 0) {
            SpecialNumberCache.allNumbers.clear();
        }

        if (SpecialNumberCache.voipDisabledNumbers != null && SpecialNumberCache.voipDisabledNumbers.size() > 0) {
            SpecialNumberCache.voipDisabledNumbers.clear();
        }

        if (SpecialNumberCache.voipEnabledNumbers != null && SpecialNumberCache.voipEnabledNumbers.size() > 0) {
            SpecialNumberCache.voipEnabledNumbers.clear();
        }
        if (SpecialNumberCache.voipReason102Numbers != null && SpecialNumberCache.voipReason102Numbers.size() > 0) {
            SpecialNumberCache.voipReason102Numbers.clear();
        }
        if (SpecialNumberCache.voipReason101Numbers != null && SpecialNumberCache.voipReason101Numbers.size() > 0) {
            SpecialNumberCache.voipReason101Numbers.clear();
        }
        if (SpecialNumberCache.voipOtherReasonNumbers != null && SpecialNumberCache.voipOtherReasonNumbers.size() > 0) {
            SpecialNumberCache.voipOtherReasonNumbers.clear();
        }
        if (SpecialNumberCache.voipReason105Numbers != null && SpecialNumberCache.voipReason105Numbers.size() > 0) {
            SpecialNumberCache.voipReason105Numbers.clear();
        }
        if (SpecialNumberCache.voipReason104Numbers != null && SpecialNumberCache.voipReason104Numbers.size() > 0) {
            SpecialNumberCache.voipReason104Numbers.clear();
        }
        if (SpecialNumberCache.ringOutDisabledNumbers != null && SpecialNumberCache.ringOutDisabledNumbers.size() > 0) {
            SpecialNumberCache.ringOutDisabledNumbers.clear();
        }
        if (SpecialNumberCache.ringOutReason102Numbers != null && SpecialNumberCache.ringOutReason102Numbers.size() > 0) {
            SpecialNumberCache.ringOutReason102Numbers.clear();
        }
        if (SpecialNumberCache.ringOutReason101Numbers != null && SpecialNumberCache.ringOutReason101Numbers.size() > 0) {
            SpecialNumberCache.ringOutReason101Numbers.clear();
        }
        if (SpecialNumberCache.ringOutOtherReasonNumbers != null && SpecialNumberCache.ringOutOtherReasonNumbers.size() > 0) {
            SpecialNumberCache.ringOutOtherReasonNumbers.clear();
        }
		if (SpecialNumberCache.ringOutReason105Numbers != null && SpecialNumberCache.ringOutReason105Numbers.size() > 0) {
            SpecialNumberCache.ringOutReason105Numbers.clear();
        }

        if (SpecialNumberCache.smsDisabledNumbers != null && SpecialNumberCache.smsDisabledNumbers.size() > 0) {
            SpecialNumberCache.smsDisabledNumbers.clear();
        }

        // Setting it to null makes the next getSmsSpecialNumber call load it again.
        if (StringUtils.isNotEmpty(smsSpecialNumber)){
            smsSpecialNumber = null;
        }

        if (SpecialNumberCache.faxOutDisabledNumbers != null && SpecialNumberCache.faxOutDisabledNumbers.size() > 0) {
            SpecialNumberCache.faxOutDisabledNumbers.clear();
        }

    }

}
