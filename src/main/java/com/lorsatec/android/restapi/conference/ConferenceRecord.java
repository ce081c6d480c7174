/*
 * Aggregates conference bridge settings: host and participant codes, the primary number, URIs,
 * mode, the list of dial-in numbers and a three-state join-before-host flag. Single-number helpers
 * pass numbers to PhoneParserProvider. The two multi-number methods build newline-separated
 * "location number" lines, first swapping the joined location text for a localized string through
 * a caller-supplied map of string resource ids. equals also compares mode, but hashCode leaves it
 * out. Both include the dial-in list in order.
 */
package com.lorsatec.android.restapi.conference;

import android.content.Context;
import android.text.TextUtils;

import com.ixlevan.android.phone.PhoneParserProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class ConferenceRecord {
    public String hostCode;
    public String participantCode;
    public String phoneNumber;
    public String uri;
    public String mode;
    public String tapToJoinUri;
    public ArrayList<ConferencePhoneNumbers> mConferencePhoneNumbersList = new ArrayList<ConferencePhoneNumbers>();
    public boolean mIsShowChooseDialInNumberIcon = false;
    // Allow join before host flag. 0 - false, 1 - true, -1 - not set yet.
    public int allowJoinBeforeHost = -1;

    /**
     * True only for exactly 1. Both 0 and the unset -1 give false, so use
     * featureAllowJoinBeforeHostAvailable to tell those two apart.
     */
    public boolean allowJoinBeforeHost() {
        return allowJoinBeforeHost == 1;
    }

    /**
     * Any value of 0 or more means the flag has been set.
     */
    public boolean featureAllowJoinBeforeHostAvailable() {
        return allowJoinBeforeHost >= 0;
    }

    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hostCode == null) ? 0 : hostCode.hashCode());
        result = prime * result + ((participantCode == null) ? 0 : participantCode.hashCode());
        result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        // Each element folds into the hash in list order, so the same numbers in a different order
        // hash differently, matching equals' index-by-index comparison.
        for (int i = 0; i < mConferencePhoneNumbersList.size(); i++) {
            ConferencePhoneNumbers conferencePhoneNumbers = mConferencePhoneNumbersList.get(i);
            result = prime * result + ((conferencePhoneNumbers == null) ? 0 : conferencePhoneNumbers
                    .hashCode());
        }
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ConferenceRecord other = (ConferenceRecord) obj;
        if (!TextUtils.equals(hostCode, other.hostCode)) return false;
        if (!TextUtils.equals(participantCode, other.participantCode)) return false;
        if (!TextUtils.equals(phoneNumber, other.phoneNumber)) return false;
        if (!TextUtils.equals(uri, other.uri)) return false;
        if (!TextUtils.equals(mode, other.mode)) return false;
        ArrayList<ConferencePhoneNumbers> otherList = other.mConferencePhoneNumbersList;
        if (((mConferencePhoneNumbersList == null) && (otherList != null)) || ((mConferencePhoneNumbersList != null) && (otherList == null))) {
            return false;
        }
        if (mConferencePhoneNumbersList.size() != otherList.size()) {
            return false;
        }
        // Elements are compared by position with ConferencePhoneNumbers.equals, so order matters
        // as well as content.
        for (int i = 0; i < mConferencePhoneNumbersList.size(); i++) {
            if (!mConferencePhoneNumbersList.get(i).equals(otherList.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null phoneNumber returns null without calling the formatter.
     */
    public String getFormatPhoneNumber() {
        return phoneNumber != null ? PhoneParserProvider.formatCanonical(phoneNumber) : null;
    }

    /**
     * Same null guard, but uses the local canonical form used for dialing.
     */
    public String getFormatPhoneNumberForDialNumber() {
        return phoneNumber != null ? PhoneParserProvider.formatLocalCanonical(phoneNumber) : null;
    }

    /**
     * Formats an arbitrary number the caller passes, independent of this record's own phoneNumber.
     */
    public String getFormatPhoneNumberForDialNumber(String number) {
        return number != null ? PhoneParserProvider.formatLocalCanonical(number) : null;
    }

    private String getFormatPhoneNumber(String number) {
        return number != null ? PhoneParserProvider.formatCanonical(number) : null;
    }

    /**
     * for text display, location or not
     */
    public String getMutiFormatPhoneNumberForText(Context context,
                                                  HashMap<String, Integer> translateStringMap) {
        // Each line is the translated location with all spaces removed and everything up to the
        // first comma dropped, then a space, then the canonical number. Example: "Denver" plus
        // "CO" joins to "Denver, CO"; if the map lacks it, spaces go to give "Denver,CO", and the
        // line starts "CO ". With no location, the line starts with a space.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < mConferencePhoneNumbersList.size(); i++) {
            ConferencePhoneNumbers conferencePhoneNumber = mConferencePhoneNumbersList.get(i);
            boolean isBothNotEmpty = true;
            // The ", " separator is only inserted when both parts are non-empty.
            if (TextUtils.isEmpty(conferencePhoneNumber.location)
                    || TextUtils.isEmpty(conferencePhoneNumber.stateInfo)) {
                isBothNotEmpty = false;
            }
            String location = getTranslateLocation(context, isBothNotEmpty, conferencePhoneNumber,
                    translateStringMap);
            // Spaces are removed before the comma search, so "New York, NY" becomes "NewYork,NY"
            // and then "NY"; a translated string gets the same treatment.
            location = location.replace(" ", "");
            int commaIndex = location.indexOf(",");
            if (commaIndex >= 0) {
                commaIndex += 1;
                location = location.substring(commaIndex);
            }
            stringBuilder.append(location);
            stringBuilder.append(" ");
            stringBuilder.append(getFormatPhoneNumber(conferencePhoneNumber.phoneNumber));
            // No newline follows the last entry, and an empty list yields "".
            if (i != mConferencePhoneNumbersList.size() - 1) {
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * for email display, with/without location
     */
    public String getMutiFormatPhoneNumberForEmail(Context context,
                                                   HashMap<String, Integer> translateStringMap) {

        // Keeps the full "City, State" text. The space before the number is added only when at
        // least one location part exists, so a number with no location starts its line directly.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < mConferencePhoneNumbersList.size(); i++) {
            ConferencePhoneNumbers conferencePhoneNumber = mConferencePhoneNumbersList.get(i);
            boolean isBothNotEmpty = true;
            // isAnyNotEmpty becomes false only when location and stateInfo are both empty.
            boolean isAnyNotEmpty = true;
            if (TextUtils.isEmpty(conferencePhoneNumber.location)
                    || TextUtils.isEmpty(conferencePhoneNumber.stateInfo)) {
                isBothNotEmpty = false;
            }
            if (TextUtils.isEmpty(conferencePhoneNumber.location)
                    && TextUtils.isEmpty(conferencePhoneNumber.stateInfo)) {
                isAnyNotEmpty = false;
            }
            String location = getTranslateLocation(context, isBothNotEmpty, conferencePhoneNumber,
                    translateStringMap);
            stringBuilder.append(location);
            if (isAnyNotEmpty) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(getFormatPhoneNumber(conferencePhoneNumber.phoneNumber));
            if (i != mConferencePhoneNumbersList.size() - 1) {
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Builds "city, state", "city", "state" or "" from the parts. When that whole text is a key in
     * translateStringMap, it is replaced by the localized string. The lookup is an exact,
     * case-sensitive HashMap match, and the map must be non-null.
     */
    private String getTranslateLocation(Context context, boolean isBothNotEmpty,
                                        ConferencePhoneNumbers phoneNumbers,
                                        HashMap<String, Integer> translateStringMap) {
        String location = "";
        if (!TextUtils.isEmpty(phoneNumbers.location)) {
            location += phoneNumbers.location;
            if (isBothNotEmpty) {
                location += ", ";
            }
        }
        if (!TextUtils.isEmpty(phoneNumbers.stateInfo)) {
            location += phoneNumbers.stateInfo;
        }
        if (translateStringMap.containsKey(location)) {
            // The map value is a string resource id resolved through Context.getString.
            location = context.getString(translateStringMap.get(location));
        }
        return location;
    }

    /**
     * Falls back to the stored number when raw formatting returns null or an empty string.
     */
    public String getRawNumber() {
        String rawNumber = PhoneParserProvider.formatAsNumRaw(phoneNumber);
        return !TextUtils.isEmpty(rawNumber) ? rawNumber : phoneNumber;
    }

    /**
     * Exact, case-sensitive match; a null mode gives false.
     */
    public boolean isRCCMode() {
        return "RCC".equals(mode);
    }
}
