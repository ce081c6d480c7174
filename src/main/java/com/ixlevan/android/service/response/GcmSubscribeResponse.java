/*
 * Holds the result of a push subscription. This includes its id, event filters, delivery mode,
 * transport type and expiry. The fields are package-private with plain getters and setters, and no
 * values are checked or converted.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.gcm.DeliveryMode;

public class GcmSubscribeResponse extends AbstractResponse {
    String id;
    /**
     * The array is returned and stored as the same reference, not copied.
     */
    String[] eventFilters;
    DeliveryMode deliveryMode;
    String transportType;
    /**
     * Both expiry values stay strings. Callers must parse them themselves.
     */
    String expiresIn;
    String expirationTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String[] getEventFilters() {
        return eventFilters;
    }

    public void setEventFilters(String[] eventFilters) {
        this.eventFilters = eventFilters;
    }

    public DeliveryMode getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(DeliveryMode deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

}
