/*
 * Downloads profile images one at a time from a queue kept newest-first. enqueue sends an add
 * intent; handleIntent puts the item at the head and sends the service a download-next intent. If
 * nothing is loading, that intent sets loading and requests the head item through the current
 * RestSession, and the listener's onUpdate removes the item, records the remaining count, clears
 * loading and asks for the next one. When the queue is empty, every recorded start id is stopped.
 * imageQueue is guarded by queueLock, startIds is a synchronized list, and a logout broadcast
 * stops the service.
 */
package com.ixlevan.android.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.service.NoStopSelfIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileImageSyncService extends NoStopSelfIntentService implements RestRequestDownloadExtensionProfileImage.IUpdateProfileImageListener {
    /**
     * Holds at most 40 entries; index 0 is the next to download and the newest addition.
     */
    private List<ProfileImageInfo> imageQueue;
    private final static String TAG = "[RC] ProfileImageSyncService";
    private final static String ACTION_ADD_PROFILE_IMAGE_INFO = "ACTION_ADD_PROFILE_IMAGE_INFO";
    private final static String ACTION_DOWNLOAD_NEXT_IMAGE = "ACTION_DOWNLOAD_NEXT_IMAGE";
    private final static String PROFILE_IMAGE_INFO = "PROFILE_IMAGE_INFO";
    private final static int MAX_QUEUE_SIZE = 40;
    private final static int MAX_REQUEST_REMAINING = 80;
    /**
     * Every start id handled is recorded so all of them can be stopped once the queue drains.
     */
    private List<Integer> startIds;
    private final Object queueLock = new Object();
    /**
     * Last count reported through onUpdate, starting at 80; below 10 makes processQueue wait
     * before the next request.
     */
    private int remaining = MAX_REQUEST_REMAINING;
    /**
     * Volatile so the value written by onUpdate is seen by handleIntent; while true, further
     * download-next intents are ignored.
     */
    private volatile boolean loading  = false;
    private LogoutReceiver logoutReceiver;

    public ProfileImageSyncService() {
        super("ProfileImageSyncService");
        imageQueue = new ArrayList<>();
        startIds = Collections.synchronizedList(new ArrayList<Integer>());
    }

    /**
     * startService can throw IllegalStateException when the app is not allowed to start services;
     * the error is logged and the image is not queued.
     */
    public static void enqueue(Context context, ProfileImageInfo profileImage) {
        Logger3.info(TAG, "addToImageDownLoadQueen(): " + profileImage.getImageName());
        try {
            Intent intent = new Intent(context, ProfileImageSyncService.class);
            intent.putExtra(PROFILE_IMAGE_INFO, profileImage);
            intent.setAction(ACTION_ADD_PROFILE_IMAGE_INFO);
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger3.errorWithStack(TAG, "error start service", e);
        }

    }

    /**
     * Routes the next step through a service intent so queue processing happens in handleIntent
     * rather than in the caller.
     */
    private void requestNextDownload() {
        try {
            Intent intent = new Intent(this, ProfileImageSyncService.class);
            intent.setAction(ACTION_DOWNLOAD_NEXT_IMAGE);
            startService(intent);
        } catch (IllegalStateException e) {
            Logger3.errorWithStack(TAG, "error start service", e);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logoutReceiver = new LogoutReceiver();
        registerReceiver(logoutReceiver, new IntentFilter("com.ixlevan.android.intent.action.ACTION_LOGOUT"));
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    protected void handleIntent(Intent intent, int startId) {
        // A null intent has nothing to do, so only its own start id is stopped.
        if (intent != null) {
            Logger3.info(TAG, "onHandleIntent(): action: " + intent.getAction() + " startId:" + startId);
            // Recorded before the action is examined, so ids of ignored intents are also stopped
            // when the queue drains.
            startIds.add(startId);
            if (ACTION_ADD_PROFILE_IMAGE_INFO.equals(intent.getAction())) {
                addRequestToQueue(intent);
                requestNextDownload();
            } else if(ACTION_DOWNLOAD_NEXT_IMAGE.equals(intent.getAction())){
                Logger3.info(TAG, "onHandleIntent(): isLoading = " + loading);
                // Allows one outstanding download; the completing onUpdate issues the next
                // download-next intent itself.
                if (!loading) {
                    loading = true;
                    processQueue();
                }
            }
        } else {
            Logger3.info(TAG, "onHandleIntent(): stopSelf:" + startId);
            stopSelf(startId);
        }
    }

    private void addRequestToQueue(Intent intent) {
        ProfileImageInfo profileImage = intent.getParcelableExtra(PROFILE_IMAGE_INFO);
        synchronized (queueLock) {
            try {
                // clear duplicate
                if (imageQueue.contains(profileImage)) {
                    imageQueue.remove(profileImage);
                }

                // Example: with 40 entries, the one at index 39, the oldest, is dropped before the
                // new item goes to index 0.
                if(imageQueue.size() == MAX_QUEUE_SIZE){
                    imageQueue.remove(MAX_QUEUE_SIZE-1);
                }
                imageQueue.add(0, profileImage);
            } catch (Exception e) {
                Logger3.error(TAG, "addRequestToQueen() exception:" + e.getMessage());
            }
        }
    }

    private void processQueue() {
        if (!imageQueue.isEmpty()) {
            // Pauses five seconds on the service's worker thread, then still sends the request.
            if(remaining < 10){
                try {
                    Thread.sleep(5000);
                    Logger3.verbose(TAG, "onSyncHandle() remaining < 10, sleep");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            sendDownloadRequest(peekNextInfo());
        } else {
            // Cleared so the next add can start processing again.
            loading = false;
            Logger3.verbose(TAG, "onSyncHandle() data list is empty, stop ProfileImageSyncService ids:" + startIds);
            if(startIds != null){
                // Iterating a synchronized list needs manual locking on the list itself.
                synchronized (startIds) {
                    for (int i = 0; i < startIds.size(); i++) {
                        stopSelf(startIds.get(i));
                    }
                    Logger3.info(TAG, "onSyncHandle(): stopSelfAll");
                    startIds.clear();
                }
            }

        }
    }

    /**
     * Only reads the head; the item leaves the queue in onUpdate after its request ends.
     */
    private ProfileImageInfo peekNextInfo() {
        synchronized (queueLock) {
            return imageQueue.get(0);
        }
    }

    private void removeRequest(ProfileImageInfo data) {
        synchronized (queueLock) {
            try {
                imageQueue.remove(data);
            } catch (Exception e) {
                Logger3.error(TAG, "deleteSendRequest() exception:" + e.getMessage());
            }
        }
    }

    private void sendDownloadRequest(ProfileImageInfo data) {
        RestSession restSession = RestSession.get(GeneralSettings.getInstance().getCurrentUser());
        if (restSession != null) {
            boolean doRequest = restSession.sendRequest(new RestRequestDownloadExtensionProfileImage(data, this));
            // A rejected request and a missing session both go through onUpdate, so the item is
            // dropped and the queue keeps moving.
            if (!doRequest) {
                onUpdate(data, 40);
            }
        } else {
            Logger3.error(TAG, "doRequest() failed: error -202; Invalid Session State");
            onUpdate(data, remaining);
        }
    }

    @Override
    public void onUpdate(ProfileImageInfo data, int remaining) {
        // Order matters: loading is cleared before the next intent is sent, so that intent can
        // start the next download.
        removeRequest(data);
        this.remaining = remaining;
        loading = false;
        requestNextDownload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued items are discarded with the service; they are not persisted.
        imageQueue.clear();
        if(logoutReceiver != null){
            unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }
    }
    private class LogoutReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger3.error(TAG,"LogoutReceiver");
            // Stops the service without a start id, regardless of pending requests.
            stopSelf();
        }
    }
}
