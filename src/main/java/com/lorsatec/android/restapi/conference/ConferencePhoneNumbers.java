/*
 * Represents one conference dial-in number, built either from a model PhoneNumber or from a JSON
 * object. A location text such as "Denver, CO" is split at its first comma into a city part and a
 * trimmed state part, and the nested country is delegated to ConferenceCountryInfo. equals
 * compares the number, location, both flags and the country. hashCode uses only the country,
 * number and location, all of which equals also checks, so equal objects still hash alike.
 * stateInfo and oriPhoneNumber play no part in equality.
 */
package com.lorsatec.android.restapi.conference;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.ixlevan.android.model.conference.PhoneNumber;

import java.io.IOException;

//Phone number class in conference
public class ConferencePhoneNumbers {
    /**
     * Starts as "" so a missing or empty source location leaves it non-null, while stateInfo stays
     * null in that case.
     */
    public String location = "";
    public String stateInfo;
    public String oriPhoneNumber;
    public String phoneNumber;
    public boolean hasGreeting = false;
    public boolean isDefault = false;
    public ConferenceCountryInfo countryInfo;

    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((countryInfo == null) ? 0 : countryInfo.hashCode());
        result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ConferencePhoneNumbers other = (ConferencePhoneNumbers) obj;
        return TextUtils.equals(phoneNumber, other.phoneNumber) &&
                TextUtils.equals(location, other.location) && hasGreeting == other.hasGreeting &&
                isDefault == other.isDefault && ((other.countryInfo == null && countryInfo == null)
                || (other.countryInfo != null && countryInfo != null && countryInfo.equals(
                other.countryInfo)));
    }

    /**
     * Worked example: "Denver, CO" gives location "Denver" and stateInfo "CO". Splitting with
     * limit -1 keeps trailing empties, so "Denver," yields stateInfo "", and "A,B,C" keeps only
     * "A" and "B". The city part is not trimmed.
     */
    public ConferencePhoneNumbers parse(PhoneNumber phoneNumbers) {
        this.phoneNumber = phoneNumbers.getPhoneNumber();
        String location = phoneNumbers.getLocation();
        if (!TextUtils.isEmpty(location)) {
            if (location.indexOf(",") != -1) {
                String[] locationStrs = location.split(",", -1);
                this.location = locationStrs[0];
                this.stateInfo = locationStrs[1];
                // Trimming runs only on non-empty text, so "Denver, " gives " ", which then trims
                // to "".
                if (!TextUtils.isEmpty(this.stateInfo)) this.stateInfo = this.stateInfo.trim();
            } else {
                this.location = location;
            }
        }

        this.hasGreeting = phoneNumbers.isHasGreeting();
        this.isDefault = phoneNumbers.isDefault();
        // getCountry must return non-null, since ConferenceCountryInfo.parse reads its getters
        // directly.
        this.countryInfo = new ConferenceCountryInfo().parse(phoneNumbers.getCountry());
        return this;
    }

    /**
     * Applies the same comma split as the model overload, inline for the "location" key. The
     * reader must be at the object's opening brace. The JSON key "default" fills isDefault, and a
     * nested "country" object is consumed whole by ConferenceCountryInfo.parse.
     */
    ConferencePhoneNumbers parse(JsonReader reader) throws IOException {
        String tempLocation;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("phoneNumber")) {
                this.phoneNumber = reader.nextString();
            } else if (name.equals("location")) {
                tempLocation = reader.nextString();
                if (!TextUtils.isEmpty(tempLocation)) {
                    if (tempLocation.indexOf(",") != -1) {
                        String[] locationStrs = tempLocation.split(",", -1);
                        this.location = locationStrs[0];
                        this.stateInfo = locationStrs[1];
                        if (!TextUtils.isEmpty(this.stateInfo)) this.stateInfo = this.stateInfo.trim();
                    } else {
                        this.location = tempLocation;
                    }
                }
            } else if (name.equals("hasGreeting")) {
                this.hasGreeting = reader.nextBoolean();
            } else if (name.equals("default")) {
                this.isDefault = reader.nextBoolean();
            } else if (name.equals("country")) {
                this.countryInfo = new ConferenceCountryInfo().parse(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
