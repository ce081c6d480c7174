/*
 * Public-field holder for a version string, three int flags and per-brand feature entries.
 */
package com.ixlevan.android.model.cloudflag;

public class CloudFlag {

    public String version;
    public int calendar;
    public int logDebug;
    public int production;
    public FeaturesByBrand[] featuresByBrand;

}
