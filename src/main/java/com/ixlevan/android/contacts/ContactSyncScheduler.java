/*
 * Keeps one lazily created scheduler that starts a contact sync task on demand, choosing full sync
 * when no cloud personal contacts sync token is stored and incremental sync otherwise.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.ServiceListener;

public class ContactSyncScheduler {
    private SyncTaskBase syncTask;

    /**
     * Synchronized so that concurrent first calls create a single instance; startSync itself is
     * not synchronized.
     */
    public static synchronized ContactSyncScheduler getInstance() {
        if (instance == null) {
            instance = new ContactSyncScheduler();
        }

        return instance;
    }

    private ContactSyncScheduler() {

    }

    private static ContactSyncScheduler instance;


    /**
     * Returns false after reporting 401 to the listener when the session is invalid, and true
     * otherwise. That includes the case where a task is still running, in which the new listener
     * is not attached and no task is started.
     */
    public boolean  startSync(Context context, ServiceListener listener ) {

        if( !RestUtils.validateSession(context) ) {
            if( listener != null ) {
                listener.onProgress(401);
            }
            return false;
        } else {
            if( syncTask == null || syncTask.isFinished()) {
                String selectedSyncTaskClassName;
                if( TextUtils.isEmpty(UserSettings.getInstance().getCloudPersonalContactsSyncToken()))
                {
                    selectedSyncTaskClassName = ContactFullSyncTask.class.getName();
                }
                else {
                    selectedSyncTaskClassName = ContactIncrementalSyncTask.class.getName();
                }
                syncTask = (SyncTaskBase) ServiceFactory.getInstance().getService(selectedSyncTaskClassName );
                syncTask.setListener(listener);
                syncTask.start(context);
            }
        }

        return true;
    }
}
