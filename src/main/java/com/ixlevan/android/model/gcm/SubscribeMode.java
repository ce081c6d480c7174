/*
 * Groups one DeliveryMode with a list of event filter strings; both are public and null until
 * assigned.
 */
package com.ixlevan.android.model.gcm;

import java.util.List;

public class SubscribeMode {
    public DeliveryMode deliveryMode;
    public List<String> eventFilters;
}
