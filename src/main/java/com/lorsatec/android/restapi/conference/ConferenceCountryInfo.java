/*
 * Holds one country entry for a conference dial-in number, filled either from a model Country
 * object or by streaming a JSON object with Gson's JsonReader. Both parse methods overwrite fields
 * on this instance and return it, so callers chain them on a freshly created object. Equality and
 * hashing compare all five string fields null-safely, so entries built from either source match
 * when their values agree.
 */
package com.lorsatec.android.restapi.conference;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.ixlevan.android.model.conference.Country;

import java.io.IOException;

/**
 * Number country model class
 * {@link Country}
 */
public class ConferenceCountryInfo {
    public String id;
    public String uri;
    public String countryName;
    public String isoCode;
    public String callingCode;

    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((countryName == null) ? 0 : countryName.hashCode());
        result = prime * result + ((isoCode == null) ? 0 : isoCode.hashCode());
        result = prime * result + ((callingCode == null) ? 0 : callingCode.hashCode());
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ConferenceCountryInfo other = (ConferenceCountryInfo) obj;
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(id, other.id)
                && TextUtils.equals(countryName, other.countryName)
                && TextUtils.equals(isoCode, other.isoCode)
                && TextUtils.equals(callingCode, other.callingCode);
    }

    /**
     * Copies the five values straight across with no checks; country must be non-null or the first
     * getter call throws NullPointerException.
     */
    ConferenceCountryInfo parse(Country country) {
        id = country.getId();
        uri = country.getUri();
        countryName = country.getName();
        isoCode = country.getIsoCode();
        callingCode = country.getCallingCode();
        return this;
    }

    /**
     * Consumes exactly one JSON object: the reader must sit at its opening brace and is left just
     * past the closing one. Keys match case-sensitively, unknown keys are skipped, and absent keys
     * leave the field at its previous value. The JSON key "name" fills countryName.
     */
    ConferenceCountryInfo parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                id = reader.nextString();
            } else if (name.equals("uri")) {
                uri = reader.nextString();
            } else if (name.equals("name")) {
                countryName = reader.nextString();
            } else if (name.equals("isoCode")) {
                isoCode = reader.nextString();
            } else if (name.equals("callingCode")) {
                callingCode = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
