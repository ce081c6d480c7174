/*
 * Android service that runs notification commands. onCreate sets up, on a single-thread executor,
 * the database, the polling state, two broadcast receivers, a NotificationManager2 and a
 * main-looper ServiceHandler, then starts the CommandExecuter looper with the manager as its
 * listener. Each command arrives as an intent carrying a string tag under "NS.CmdTag". The
 * executor posts it to ServiceHandler, and onCommand on the main thread turns it into an empty
 * message to the executer's handler or a direct call on the manager. The executer's running
 * message initializes the manager; onDestroy queues teardown on the same executor.
 */
package com.ixlevan.android.notifications;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.service.gcm.GcmSubscribeService;
import com.ixlevan.android.utils.UpdatePolicy;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationService extends Service implements CommandListener {
    private LogoutReceiver logoutReceiver = null;
    private ExternalEventsReceiver externalEventsReceiver = null;
    /**
     * Both are written on the executor thread and read on the main thread in onCommand.
     */
    private volatile NotificationManager2 notificationManager = null;
    private volatile ServiceHandler serviceHandler = null;
    /**
     * One worker thread, so setup, commands and teardown run one at a time in the order they were
     * queued.
     */
    private ExecutorService executor;

    public NotificationService() {
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();

        // Setup runs off the main thread. onDestroy queues its cleanup on the same executor, so
        // the cleanup always runs after this task.
        executor.execute(new Runnable() {
            @Override public void run() {
                RCMProviderBase.openDatabase();
                UpdatePolicy.updatePollingState(NotificationService.this, true, false, 0);

                logoutReceiver = new LogoutReceiver();

                IntentFilter wakeFilter = new IntentFilter("com.ixlevan.android.intent.action.RESTART_APP");
                registerReceiver(logoutReceiver, wakeFilter);

                externalEventsReceiver = new ExternalEventsReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
                filter.addAction("com.ixlevan.android.LOGIN_LIFE_CIRCLE_NOTIFICATION");
                // Only senders holding this permission can deliver these two actions.
                registerReceiver(externalEventsReceiver, filter, "com.ixlevan.android.INTERNAL_PERMISSION", null);

                notificationManager = new NotificationManager2(NotificationService.this);

                serviceHandler = new ServiceHandler(NotificationService.this);
                // serviceHandler gets the looper thread's running message, which lands in
                // onCommand and initializes the manager.
                CommandExecuter.getInstance().start(notificationManager, serviceHandler);}
        });
    }

    @Override public void onDestroy() {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    if (logoutReceiver != null) {
                        unregisterReceiver(logoutReceiver);

                        logoutReceiver = null;
                    }

                    if (externalEventsReceiver != null) {
                        unregisterReceiver(externalEventsReceiver);
                        externalEventsReceiver = null;
                    }

                    if (notificationManager != null) {
                        notificationManager.destroy();
                    }

                    // stop also clears the singleton, so the next start goes to a fresh CommandExecuter.
                    CommandExecuter.getInstance().stop();
                    serviceHandler = null;
                } catch (Throwable th) {
                    PubNubLog.error("[RC]NotificationService", "onCommand : error : " + th.toString());
                } finally {
                    // Runs even when teardown throws, so the polling state is reset in every case.
                    UpdatePolicy.updatePollingState(NotificationService.this, true, false, 0);
                }
            }
        });
        // Queued tasks, including the cleanup above, still run, but any task submitted after this
        // is rejected.
        executor.shutdown();

        // Called without waiting for the queued cleanup, which may finish after this method
        // returns.
        super.onDestroy();
    }

    @Override public void onStart(Intent intent, int startId) {
        executeCommand(intent);
    }

    /**
     * With START_STICKY the system may recreate the service and pass a null intent, which
     * executeCommand skips.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return Service.START_STICKY;
    }

    /**
     * Does nothing when GcmSubscribeService reports Google services available. Otherwise it calls
     * acquireCpu and starts this service with the tag, and any failure is logged, not thrown.
     */
    public static void sendCommand(Context context, String tag) {
        if (GcmSubscribeService.isGoogleServiceAvailable()) {
            PubNubLog.debug("[RC]NotificationService", "PubNub should disabled due to GCM can work");
            return;
        }
        try {
            NotificationManager2.acquireCpu(15000);
            Intent commandIntent = new Intent(context, NotificationService.class);
            commandIntent.putExtra("NS.CmdTag", tag);
            context.startService(commandIntent);
        } catch (Throwable th) {
            PubNubLog.error("[RC]NotificationService", "onCommand : error : " + th.toString());
        }
    }
    /**
     * Runs on the executor behind onCreate's setup task, so serviceHandler has already been
     * assigned when setup succeeded.
     */
    private void executeCommand(final Intent intent) {
        if (intent != null) {
            executor.execute(new Runnable() {
                @Override public void run() {
                    RCMProviderBase.openDatabase();
                    String tag = intent.getStringExtra("NS.CmdTag");
                    if (TextUtils.isEmpty(tag)) {
                        PubNubLog.error("[RC]NotificationService", "onStart : command is empty");
                    } else {
                        PubNubLog.debug("[RC]NotificationService", "onStart : command : " + tag);
                        // The message targets serviceHandler, so it is handled in onCommand on the
                        // main thread.
                        Message msg = serviceHandler.obtainMessage(NotificationService.MSG_COMMAND_HANDLE);
                        msg.obj = tag;
                        serviceHandler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Turns the RESTART_APP broadcast into the logout command by starting this service through
     * sendCommand.
     */
    private class LogoutReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            PubNubLog.debug("[RC]NotificationService",
                                   "LogoutReceiver: Logout notification received");
            NotificationService.sendCommand(context,
                                            "NS.LogoutCmd");
        }
    }

    private class ExternalEventsReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            if ((context != null) && (intent != null)) {

                // The two action checks are independent ifs, not an else-if chain.
                if (Objects.equals(intent.getAction(),
                                          "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
                    try {
                        PubNubLog.debug("[RC]NotificationService",
                                               "ExternalEventsNotificationReceiver : onReceive : REST_SESSION_STATE_CHANGE_NOTIFICATION");

                        // A missing extra makes session null, and the getState call then lands in
                        // the catch below, which logs it.
                        RestSessionStateChange session = (RestSessionStateChange) intent.getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG");

                        if (RestSessionState.AUTHORIZED == session.getState()) {
                            PubNubLog.debug("[RC]NotificationService", "ExternalEventsNotificationReceiver : onReceive :state: AUTHORIZED");
                            Handler handler = CommandExecuter.getInstance().getHandler();
                            // The handler is null until the looper thread has run, and then the
                            // event is dropped.
                            if (null != handler) {
                                handler.sendEmptyMessage(37);
                            }
                        } else {
                            PubNubLog.debug("[RC]NotificationService", "ExternalEventsNotificationReceiver : onReceive :state: !AUTHORIZED");
                        }

                    } catch (Throwable th) {
                        PubNubLog.error("[RC]NotificationService",
                                               "ExternalEventsNotificationReceiver : onReceive : err:" +
                                                       th.toString());
                    }
                }

                if (intent.getAction().equals("com.ixlevan.android.LOGIN_LIFE_CIRCLE_NOTIFICATION")) {
                    try {
                        PubNubLog.debug("[RC]NotificationService",
                                               "ExternalEventsNotificationReceiver : onReceive : LOGIN_LIFE_CIRCLE_NOTIFICATION");
                        Handler handler = CommandExecuter.getInstance().getHandler();
                        if (null != handler) {
                            handler.sendEmptyMessage(37);
                        }
                    } catch (Throwable th) {
                        PubNubLog.error("[RC]NotificationService",
                                               "ExternalEventsNotificationReceiver : onReceive : err:" +
                                                       th.toString());
                    }
                }
            }
        }
    }
    
    /**
     * Bound to the main looper, so onCommand runs on the main thread whichever thread sends the
     * message.
     */
    private static class ServiceHandler extends Handler {
        CommandListener listener = null;

        ServiceHandler(CommandListener listener) {
            super(Looper.getMainLooper());
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onCommand(msg);
            }
        }
    }
    /**
     * Codes handled by onCommand: CommandExecuter sends 1 when its thread runs, and executeCommand
     * sends 2 with the tag in obj.
     */
    static final int MSG_LOOPER_THREAD_RUNNING = 1;
    static final int MSG_COMMAND_HANDLE = 2;

    @Override
    public void onCommand(Message msg) {
        if (MSG_LOOPER_THREAD_RUNNING == msg.what) {
            PubNubLog.error("[RC]NotificationService",
                                   "onCommandCallBack : NotificationService.MSG_LOOPER_THREAD_RUNNING");
            onLooperRunning();
        } else if (MSG_COMMAND_HANDLE == msg.what) {
            PubNubLog.debug("[RC]NotificationService",
                                   "onCommandCallBack : NotificationService.MSG_COMMAND_HANDLE");

            // NotificationManager not ready yet: retry the command later
            if (!notificationManager.isRunning()) {
                PubNubLog.debug("[RC]NotificationService",
                                       "onStart : NotificationManager is not init");
                // Copied to a local because the executor's cleanup can set serviceHandler to null
                // between the check and the send.
                ServiceHandler h = serviceHandler;
                if (h != null) {
                    // A fresh message is built because the looper recycles msg after handleMessage
                    // returns, so msg cannot be sent again.
                    Message m = h.obtainMessage(msg.what);
                    m.obj = msg.obj;
                    m.arg1 = msg.arg1;
                    m.arg2 = msg.arg2;
                    // Retries every 100 ms, with no limit, until the manager reports it is
                    // running.
                    h.sendMessageDelayed(m, 100);
                }
            } else {
                Handler handler = CommandExecuter.getInstance().getHandler();
                // The command is dropped, not retried, when obj is null or the looper thread has
                // no handler yet.
                if (msg.obj != null) {
                    if (null != handler) {
                        String command = (String) msg.obj;
                        if ("NS.DeviceReboot".equals(command)) {
                            PubNubLog.debug("[RC]NotificationService",
                                                   "onCommandCallBack : DEVICE_REBOOT");
                            handler.sendEmptyMessage(38);
                        } else if ("NS.LogoutCmd".equals(command)) {
                            PubNubLog.debug("[RC]NotificationService",
                                                   "onCommandCallBack : LOGOUT_CMD");
                            handler.sendEmptyMessage(39);
                        } else if ("NS.WakeUpCmd".equals(command)) {
                            PubNubLog.debug("[RC]NotificationService",
                                                   "onCommandCallBack : WAKEUP_CMD");
                            notificationManager.handleWakeUpEvent();
                        } else if ("NS.ApplicationStopCmd".equals(command)) {
                            PubNubLog.debug("[RC]NotificationService",
                                                   "onCommandCallBack : APPLICATION_STOP_CMD");
                            // Last command: logs out and stops this service.
                            handler.sendEmptyMessage(39);
                            // Leads the system to call onDestroy, which quits the looper and
                            // clears CommandExecuter.
                            stopSelf();
                        } else if ("NS.AddFilters".equals(command)) {
                            PubNubLog.debug("[RC]NotificationService",
                                                   "onCommandCallBack : ADD_FILTERS");

                            if (msg.obj != null && msg.obj instanceof ArrayList) {
                                ArrayList filters = (ArrayList) msg.obj;
                                notificationManager.requestAddSubscription(filters);
                            }
                        } else if ("NS.RemoveFilters".equals(command)) {
                            PubNubLog.debug("[RC]NotificationService",
                                                   "onCommandCallBack : REMOVE_FILTERS");

                            if (msg.obj != null && msg.obj instanceof ArrayList) {
                                ArrayList filters = (ArrayList) msg.obj;
                                notificationManager.requestRemoveSubscription(filters);
                            }
                        } else if ("NS.TEST_CREATE_SUBSCRIPTION".equals(command)) {
                        } else if ("NS.TEST_RENEW_SUBSCRIPTION".equals(command)) {
                            notificationManager.requestImmediatePoll();
                        } else if ("NS.TEST_EVENT_FILTER_CHANGED".equals(command)) {
                            notificationManager.subscribeToPresence();
                        } else {
                            PubNubLog.error("[RC]NotificationService", "onStart : unknown command : "+command);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread once the looper thread is running, and does nothing if setup never
     * assigned the manager.
     */
    void onLooperRunning() {
        if (notificationManager != null) {
            notificationManager.initialize();
        }
    }
}
