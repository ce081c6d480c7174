package com.ixlevan.android.contacts;

import java.util.List;

/**
 * Answer of the personal contacts sync: the changed records and the token for the next
 * incremental sync.
 */
public class CloudPersonalContactsSyncResponse {

    public static class SyncInfo {
        public String syncType;
        public String syncToken;
        public String syncTime;
    }

    public List<CloudPersonalContactInfo> records;
    public SyncInfo syncInfo;
}
