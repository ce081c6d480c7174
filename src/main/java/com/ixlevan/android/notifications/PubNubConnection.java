/*
 * Drives one PubNub subscription and turns client events into messages on the CommandExecuter
 * handler. handleSubscriptionMessage unpacks a PlfSubscriptionInfo and calls subscribe, which
 * builds the client on first use, clears old channels, swaps in a fresh SubscribeListener carrying
 * the encryption settings and subscribes to the new channel. The listener posts each state change
 * or message to the handler, so onChannel* and dispatchMessage run on the handler's thread.
 * pubNub, channel and subscribeListener are shared across these paths; shutdown nulls pubNub so
 * the next subscribe rebuilds it. syncTime and onSyncTime test liveness by asking the server for
 * its time.
 */
package com.ixlevan.android.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.callbacks.TimeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.PNTimeResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.notification.PlfSubscriptionInfo;
import com.ixlevan.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns one PubNub client, built on the first subscribe and reused until shutdown clears it.
 * Connection state goes to the CommandExecuter handler as message 22, with arg1 0 for connected
 * and 1 for disconnected. Incoming messages go to the same handler as message 35.
 */
public class PubNubConnection {
    
    /**
     * Passed to setMaximumReconnectionRetries when the client is built.
     */
    private final int maxReconnectRetries = 5;
    
    /**
     * 310 * 1000 = 310000, handed to setSubscribeTimeout unchanged.
     */
    private final int subscribeTimeout = 310 * 1000;
    
    /**
     * Created lazily in subscribe and nulled by shutdown; readers copy it to a local before use.
     */
    private PubNub pubNub;
    
    private Context context;
    
    /**
     * Only one listener is attached at a time; subscribe removes the previous one before adding
     * its replacement.
     */
    private SubscribeListener subscribeListener = null;
    
    /**
     * The channel most recently requested; onChannelConnect keeps it and unsubscribes every other
     * channel.
     */
    private String channel;
    
    public PubNubConnection(Context context) {
        this.context = context;
    }
    
    /**
     * Messages whose obj is not a PlfSubscriptionInfo, including a null obj, are ignored.
     */
    public void handleSubscriptionMessage(Message msg) {
        
        if (msg.obj != null && msg.obj instanceof PlfSubscriptionInfo) {
            
            PlfSubscriptionInfo data = (PlfSubscriptionInfo) msg.obj;
            
            subscribe(data.getSubscriberKey(), data.getSecretKey(), data.getAddress(),
                    data.getEncryption(), data.getEncryptionKey(),
                    data.getEncryptionAlgorithm());
        }
    }
    
    /**
     * Other public methods skip their work while no client exists, so this must run first for them
     * to have effect.
     */
    private void subscribe(String subKey, String secKey, String channel,
            boolean encryption, String encryptionKey, String encryptionAlgorithm) {
        
        PubNubLog.debug("[RC]PubNubConnection", "subscribe");
        
        this.channel = channel;
        
        // Keys and UUID are applied only when the client is built; a later call with other keys
        // reuses the existing client and only changes channel and listener.
        if (pubNub == null) {
            PNConfiguration config = new PNConfiguration();
            
            if (!TextUtils.isEmpty(subKey)) {
                config.setSubscribeKey(subKey);
            }
            if (!TextUtils.isEmpty(secKey)) {
                config.setSecretKey(secKey);
            }
            
            // Requests a secure connection to the PubNub servers.
            config.setSecure(true);
            
            config.setSubscribeTimeout(subscribeTimeout);
            
            config.setMaximumReconnectionRetries(maxReconnectRetries);
            
            // reuse the stored UUID, or store the generated one on first use
            SharedPreferences sp = context.getSharedPreferences(
                    "PUBNUB_CONFIG", 0);
            String uuid = sp.getString("UUID", "");
            if (uuid.isEmpty()) {
                uuid = config.getUuid();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("UUID", uuid);
                editor.apply();
            }
            else {
                config.setUuid(uuid);
            }
            
            pubNub = new PubNub(config);
            
            PubNubLog.debug("[RC]PubNubConnection", "heart beat interval="
                    + config.getHeartbeatInterval() + "; max retires="
                    + config.getMaximumReconnectionRetries()
                    + "; non subscribe timeout="
                    + config.getNonSubscribeRequestTimeout() + "; origin="
                    + config.getOrigin() + "; subscribe timeout= "
                    + config.getSubscribeTimeout() + "; uuid=" + config.getUuid());
        }
        
        // On a reused client this drops channels from any earlier subscription, so only the new
        // channel stays subscribed.
        unsubscribeAll();
        
        try {
            // Removing the old listener first keeps stale encryption settings away from new
            // messages and stops each event from being handled twice.
            if (subscribeListener != null) {
                pubNub.removeListener(subscribeListener);
            }
            subscribeListener = new SubscribeListener(encryption, encryptionKey,
                    encryptionAlgorithm);
            pubNub.addListener(subscribeListener);
            
            pubNub.subscribe().channels(Collections.singletonList(this.channel))
                    .withPresence()
                    .execute();
            
            // Given 60000, longer than the 5000 used by the state callbacks and 10000 per message.
            NotificationManager2
                    .acquireCpu(60000L);
        }
        catch (Throwable re) {
            // On any failure the client is destroyed and nulled so the next subscribe starts
            // fresh, and the handler gets a disconnected state.
            PubNubLog.error("[RC]PubNubConnection", "subscribe : error : "
                    + re.toString());
            shutdown();
            sendDisconnectedState();
        }
        
    }

    /**
     * Errors from unsubscribe or destroy are only logged; the finally block still nulls the field
     * so the old client is not reused. The listener field is kept and gets removed from the next
     * client in subscribe.
     */
    public void shutdown() {
        try {
            if (pubNub != null) {
                unsubscribeAll();
                pubNub.destroy();
            }
        }
        catch (Throwable re) {
            PubNubLog.error("[RC]PubNubConnection", "shutdown() error ="
                    + re.toString());
        }
        finally {
            pubNub = null;
        }
    }

    private void unsubscribeAll(){
        PubNubLog.debug("[RC]PubNubConnection", "printfChannels & unsubscribeAll");
        try {
            // The field is read once into a local, so a concurrent shutdown cannot null it
            // between the check and the calls.
            PubNub p = pubNub;
            if(p != null){
                // An empty list sends no unsubscribe request; any exception is logged and
                // swallowed so subscribe carries on.
                List<String> channels = p.getSubscribedChannels();
                for (String channel : channels) {
                    PubNubLog.debug("[RC]PubNubConnection", "printfChannels(), current channel:=" + channel);
                }
                if (channels.size() > 0) {
                    p.unsubscribe().channels(channels).execute();
                }
            }
        } catch (Exception e){
            PubNubLog.error("[RC]PubNubConnection", "clear subscribed channels error:" + e.toString());
        }
    }
    
    /**
     * Does nothing before the first subscribe. Also affects messages already posted but not yet
     * run, since their Runnable reads the listener's fields at run time.
     */
    public void updateListener(boolean encryption, String encryptionKey,
            String encryptionAlgorithm) {
        if (subscribeListener != null) {
            subscribeListener.update(encryption, encryptionKey,
                    encryptionAlgorithm);
        }
    }

    /**
     * Reuses the same client and its subscriptions; does nothing when no client exists, such as
     * after shutdown.
     */
    public void disconnectAndResubscribe() {
        PubNub p = this.pubNub;
        if (p != null) {
            PubNubLog
                    .debug("[RC]PubNubConnection", "disconnectAndResubscribe");
            
            p.disconnect();
            p.reconnect();
            
            NotificationManager2
                    .acquireCpu(60000L);
        }
    }
    
    /**
     * Message 22 with arg1 0 means connected; with a null handler the state is not delivered.
     */
    private void sendConnectedState() {
        Handler mainHandler = CommandExecuter.getInstance().getHandler();
        if (mainHandler != null) {
            Message msg = mainHandler
                    .obtainMessage(22);
            msg.arg1 = 0;
            mainHandler.sendMessage(msg);
        }
    }
    
    /**
     * Message 22 with arg1 1; used for subscribe failures, failed status categories and failed
     * time syncs.
     */
    private void sendDisconnectedState() {
        Handler mainHandler = CommandExecuter.getInstance().getHandler();
        if (mainHandler != null) {
            Message msg = mainHandler
                    .obtainMessage(22);
            msg.arg1 = 1;
            mainHandler.sendMessage(msg);
        }
    }
    
    private void onChannelConnect() {
        PubNubLog.debug("[RC]PubNubConnection", "onChannelConnect(), network:"
                + NetworkUtils.getNetworkType().name());
        
        NotificationManager2
                .acquireCpu(5000L);
        
        // Copied locally so a concurrent shutdown cannot null it mid-method.
        PubNub p = pubNub;
        if (p != null && channel != null) {
            try {
                // unsubscribe from every channel other than the current one
                List<String> channels = p.getSubscribedChannels();
                List<String> oldChannels = new ArrayList<String>();
                if (channels != null && channels.size() > 0) {
                    for (String oldChannel : channels) {

                        PubNubLog.debug(
                                "[RC]PubNubConnection",
                                "onChannelConnect(), oldChannel:" + oldChannel + "currentChannel: " + channel);

                        // With subscribed [a, b] and current channel b, only [a] is unsubscribed;
                        // if b alone is subscribed, no request goes out.
                        if (oldChannel != null && !channel.equals(oldChannel)) {
                            oldChannels.add(oldChannel);
                        }
                    }

                    if (oldChannels.size() > 0) {
                        PubNubLog.debug("[RC]PubNubConnection",
                                "onChannelConnect(), unsubscribe channels.");
                        
                        p.unsubscribe().channels(oldChannels).execute();
                    }
                }
            }
            catch (Exception e) {
                PubNubLog.error("[RC]PubNubConnection",
                        "onChannelConnect err=" + e.toString());
            }
        }
        
        // Sent even when no client exists or the cleanup throws, since errors are caught above.
        sendConnectedState();
    }
    
    /**
     * A plain disconnect only logs and holds the CPU. It does not report disconnected state; only
     * onChannelFail and failed time syncs do.
     */
    private void onChannelDisconnect() {
        PubNubLog.debug("[RC]PubNubConnection",
                "onChannelDisconnect() network:" + NetworkUtils.getNetworkType().name());
        
        NotificationManager2
                .acquireCpu(5000L);
    }
    
    /**
     * Reached for any subscribe or unsubscribe status category other than connected, reconnected,
     * disconnected or acknowledgment.
     */
    private void onChannelFail() {
        NotificationManager2
                .acquireCpu(5000L);
        
        PubNubLog.debug("[RC]PubNubConnection", "onChannelFail(), network:"
                + NetworkUtils.getNetworkType().name());
        
        sendDisconnectedState();
    }
    
    /**
     * Reports the same message 22 with arg1 0 as the first connect, so the handler sees no
     * difference.
     */
    private void onChannelReconnect() {
        NotificationManager2
                .acquireCpu(5000L);
        
        PubNubLog.debug("[RC]PubNubConnection",
                "onChannelReconnect(), network:" + NetworkUtils.getNetworkType().name());
        
        sendConnectedState();
    }
    
    /**
     * The encryption values travel with the payload's string form so the receiver of message 35
     * can decide how to read it. A null msg or handler drops the event after the CPU request.
     */
    private void dispatchMessage(boolean encryption, String encryptionKey,
            String encryptionAlgorithm, PNMessageResult msg) {
        
        NotificationManager2.acquireCpu(10000L);
        
        
        Handler mainHandler = CommandExecuter.getInstance().getHandler();
        if (mainHandler != null && msg != null) {
            mainHandler.sendMessage(mainHandler.obtainMessage(
                    35,
                    new MessageEvent(msg.getChannel(), encryption,
                            encryptionKey, encryptionAlgorithm, msg
                                    .getMessage()
                                    .toString())));
        }
        
    }
    
    /**
     * Snapshot of one received message with the encryption settings in force when it was
     * dispatched; sent as the obj of message 35.
     */
    public class MessageEvent {
        
        private String channel;
        
        private boolean encrypted;
        
        private String encryptionKey;
        
        private String encryptionAlgorithm;
        
        private String message;
        
        public MessageEvent(String channel, boolean encrypted,
                String encryptionKey, String encryptionAlgorithm, String message) {
            this.channel = channel;
            this.encrypted = encrypted;
            this.encryptionKey = encryptionKey;
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.message = message;
        }
        
        public String getChannel() {
            return channel;
        }
        
        public boolean isEncrypted() {
            return encrypted;
        }
        
        public String getEncryptionKey() {
            return encryptionKey;
        }
        
        public String getEncryptionAlgorithm() {
            return encryptionAlgorithm;
        }
        
        public String getMessage() {
            return message;
        }
    }
    
    /**
     * Holds the encryption settings for the current subscription; update changes them in place
     * without subscribing again.
     */
    private class SubscribeListener extends SubscribeCallback {
        
        private boolean encrypted;
        
        private String encryptionKey;
        
        private String encryptionAlgorithm;
        
        public SubscribeListener(boolean encrypted, String encryptionKey,
                String encryptionAlgorithm) {
            super();
            PubNubLog.debug("[RC]PubNubConnection", "new RCPNSubscribeCallBack");
            this.encrypted = encrypted;
            this.encryptionKey = encryptionKey;
            this.encryptionAlgorithm = encryptionAlgorithm;
        }
        
        public void update(boolean encrypted, String encryptionKey,
                String encryptionAlgorithm) {
            this.encrypted = encrypted;
            this.encryptionKey = encryptionKey;
            this.encryptionAlgorithm = encryptionAlgorithm;
        }
        
        /**
         * Called by the PubNub client. Events are posted rather than handled here so the
         * onChannel* methods run on the handler's thread; with a null handler the event is
         * dropped.
         */
        @Override
        public void status(final PubNub pubnub, PNStatus status) {
            if (status.getOperation() != null) {
                PubNubLog.debug("[RC]PubNubConnection", "RCPNSubscribeCallBack: "
                                + status.getOperation().toString() + " Category: " + status.getCategory());
                
                switch (status.getOperation()) {
                    
                    case PNSubscribeOperation:
                    case PNUnsubscribeOperation:
                        // Unsubscribe statuses go through the same mapping as subscribe ones, so a
                        // connected category after an unsubscribe also triggers onChannelConnect.
                        switch (status.getCategory()) {
                            case PNConnectedCategory:
                                try {
                                    Handler mainHandler = CommandExecuter.getInstance().getHandler();
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                onChannelConnect();

                                            }
                                        });
                                    }
                                }
                                catch (Throwable e) {
                                    Logger3.error("[RC]PubNubConnection", e.getMessage());
                                }
                                
                                break;
                            case PNReconnectedCategory:
                                
                                try {
                                    Handler mainHandler = CommandExecuter.getInstance().getHandler();
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onChannelReconnect();
                                            }
                                        });
                                    }
                                }
                                catch (Throwable e) {
                                    Logger3.error("[RC]PubNubConnection", e.getMessage());
                                }
                                
                                break;
                            case PNDisconnectedCategory:
                                
                                try {
                                    Handler mainHandler = CommandExecuter.getInstance().getHandler();
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onChannelDisconnect();
                                            }
                                        });
                                    }
                                }
                                catch (Throwable e) {
                                    Logger3.error("[RC]PubNubConnection", e.getMessage());
                                }
                                
                                break;
                            case PNAcknowledgmentCategory:
                                PubNubLog.debug(
                                        "[RC]PubNubConnection",
                                        "RCPNSubscribeCallBack: action success.");
                                break;
                            default:
                                
                                try {
                                    Handler mainHandler = CommandExecuter.getInstance().getHandler();
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onChannelFail();
                                            }
                                        });
                                    }
                                }
                                catch (Throwable e) {
                                    Logger3.error("[RC]PubNubConnection", e.getMessage());
                                }
                                break;
                        }
                        break;
                    // Heartbeats are ignored and any other operation leaves the method early.
                    case PNHeartbeatOperation:
                        break;
                    default:
                        return;
                }
                
                if (status.isError()) {
                }
            }
            else {
                // A status with no operation is only logged.
                PubNubLog.debug("[RC]PubNubConnection", "RCPNSubscribeCallBack: getOperation is null ");
            }
        }
        
        /**
         * The settings are read inside run(), so an updateListener call between posting and
         * running applies to this message.
         */
        @Override
        public void message(PubNub pubnub, final PNMessageResult message) {
            try {
                Handler mainHandler = CommandExecuter.getInstance().getHandler();
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchMessage(encrypted, encryptionKey,
                                    encryptionAlgorithm,
                                    message);
                        }
                    });
                }
            }
            catch (Throwable e) {
                Logger3.error("[RC]PubNubConnection", e.getMessage());
            }
        }
        
        /**
         * Presence events from withPresence() are ignored.
         */
        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        }
    }
    
    /**
     * Any answer without a non-zero timetoken, including a null response, reports disconnected.
     * This call goes straight to sendDisconnectedState from the callback instead of through a
     * posted Runnable.
     */
    private class TimeSyncCallback extends TimeCallback {
        
        @Override
        public void onResponse(PNTimeResult response, PNStatus status) {
            handleTimeResponse(response, status);
        }
        
        public void handleTimeResponse(PNTimeResult response, PNStatus status) {
            if (response != null && response.getTimetoken() != 0) {
            }
            else {
                sendDisconnectedState();
            }
        }
    };
    
    /**
     * Removing pending message 1 first leaves at most one time-sync request queued; obj carries
     * SystemClock.elapsedRealtime() at call time. A null handler throws here, and the error is
     * caught and logged.
     */
    public void syncTime() {
        long currentTime = SystemClock.elapsedRealtime();
        try {
            Handler mainHandler = CommandExecuter.getInstance().getHandler();
            mainHandler.removeMessages(1);
            Message msg = mainHandler.obtainMessage(1);
            msg.obj = currentTime;
            mainHandler.sendMessage(msg);
        }
        catch (Throwable re) {
            PubNubLog.error("[RC]PubNubConnection", "syncTime : error :"
                    + re.toString());
        }
    }
    
    /**
     * Asks the server for its time asynchronously; a good answer sends nothing, an empty one
     * reports disconnected. Without network or a client no request is made and nothing is
     * reported.
     */
    public void onSyncTime(Long currentTime) {
        
        try {
            PubNub p = pubNub;
            // can't sync time if not connected
            if (NetworkUtils.isNetworkConnected() && p != null) {
                p.time().async(new TimeSyncCallback());
            }
        }
        catch (Throwable re) {
            PubNubLog.error("[RC]PubNubConnection", "onSyncTime : error :"
                    + re.toString());
        }
    }
    
}
