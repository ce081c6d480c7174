package com.ixlevan.android.model.httpRegister;

/**
 * The device the SIP registration reply names.
 */
public class Device {
    public String id;
}
