package com.ixlevan.android.device;

import android.net.Uri;

import com.ixlevan.android.encryption.GeneralSettings;

import java.util.UUID;

/**
 * The device's endpoint id: made once and kept in the general settings; the server ties tokens
 * and subscriptions to it.
 */
public class DeviceIdentity {

    private static final String KEY_ENDPOINT_ID = "endpoint_id";

    public static synchronized String getEndpointId() {
        GeneralSettings settings = GeneralSettings.getInstance();
        String id = settings.getString(KEY_ENDPOINT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.setString(KEY_ENDPOINT_ID, id);
        }
        return id;
    }

    /** The URL with the endpoint id as "endpointId" parameter. */
    public static String prepareUrl(String url) {
        return Uri.parse(url).buildUpon().appendQueryParameter("endpointId", getEndpointId()).build().toString();
    }
}
