package com.ixlevan.android.model.extensioninfo;

/**
 * One service feature of an extension and whether it is on.
 */
public class ServiceFeatures {
    private String featureName;
    private boolean enabled;
}
