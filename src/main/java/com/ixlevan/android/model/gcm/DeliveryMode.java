/*
 * Holds delivery settings as plain public fields: a certificate name, a transport type, a
 * registration id and an encryption flag.
 */
package com.ixlevan.android.model.gcm;

public class DeliveryMode {
    public  String certificateName;
    public  String transportType;
    public  String registrationId;
    public boolean encryption;
}
