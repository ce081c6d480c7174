/*
 * Holds the caller ID settings of a response as a list of per-feature entries. Each entry names a
 * feature and holds a CallerId, which may hold a PhoneInfo. Two helper methods scan that list for
 * the "MobileApp" entry. One extracts a display value, and the other reports whether a caller ID
 * type is missing.
 */
package com.ixlevan.android.service.response;

import android.text.TextUtils;

import java.util.List;

public class DownloadCallerIdResponse extends AbstractResponse {

    /**
     * Identifies a phone number entry by uri, id and number.
     */
    public static class PhoneInfo {
        private String uri;
        private String id;
        private String phoneNumber;

        public String getUri() {
            return uri;
        }
        public void setUri(String uri) {
            this.uri = uri;
        }
        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getPhoneNumber() {
            return phoneNumber;
        }
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    /**
     * Either phoneInfo or type may be null. getCallerId checks phoneInfo first.
     */
    public static class CallerId {
        private PhoneInfo phoneInfo;
        private String type;
        public PhoneInfo getPhoneInfo() {
            return phoneInfo;
        }

        public void setPhoneInfo(PhoneInfo phoneInfo) {
            this.phoneInfo = phoneInfo;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One element of byFeature. Only the entry whose feature equals "MobileApp" is examined by the
     * helpers below.
     */
    public static class FeatureType{
        private String feature;
        private CallerId callerId;

        public String getFeature() {
            return feature;
        }

        public void setFeature(String feature) {
            this.feature = feature;
        }

        public CallerId getCallerId() {
            return callerId;
        }

        public void setCallerId(CallerId callerId) {
            this.callerId = callerId;
        }
    }

	
	private List<FeatureType> byFeature;

    public List<FeatureType> getByFeature() {
        return byFeature;
    }

    public void setByFeature(List<FeatureType> byFeature) {
        this.byFeature = byFeature;
    }

    /**
     * Entries are scanned in list order, and null entries are skipped. The first "MobileApp" entry
     * that has phoneInfo returns its phone number, which can itself be null. Failing that, a
     * non-null type is returned. For example, {"callerId":{"type":"Blocked"}} gives "Blocked". A
     * "MobileApp" entry with neither lets the scan continue. A null list or no match gives null.
     */
    public String getCallerId() {
        if(this.byFeature==null)
            return null;
        for(int i = 0; i < byFeature.size();i++){
            FeatureType feature = byFeature.get(i);
            if(feature == null)
                continue;
            if("MobileApp".equals(feature.getFeature())){
                if(feature.getCallerId()!=null && feature.getCallerId().getPhoneInfo()!=null){
                    return feature.getCallerId().getPhoneInfo().getPhoneNumber();
                }
                if(feature.getCallerId()!=null && feature.getCallerId().getType()!=null){
                    return feature.getCallerId().getType();
                }
            }
        }
        return null;
    }

    /**
     * A null list counts as set and gives false. The first "MobileApp" entry that has no callerId,
     * or an empty or null type, gives true. An entry holding only phoneInfo therefore counts as
     * not set.
     */
    public boolean isCallerIdNotSet(){
        if(this.byFeature==null)
            return false;

        for(int i = 0; i < byFeature.size();i++){
            FeatureType feature = byFeature.get(i);
            if(feature == null)
                continue;
            if("MobileApp".equals(feature.getFeature())){
                CallerId callerId = feature.getCallerId();
                if(callerId==null || TextUtils.isEmpty(callerId.getType()))
                    return true;
            }
        }

        return false;
    }
}
