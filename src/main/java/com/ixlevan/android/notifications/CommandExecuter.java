/*
 * Runs messages on one dedicated looper thread per process-wide instance. start stores the
 * caller's handler and listener, then starts a LooperThread; once that thread has prepared its
 * looper and built its CommandHandler, it posts MSG_LOOPER_THREAD_RUNNING to the caller's handler.
 * Messages sent to getHandler reach the listener's onCommand on the looper thread. getHandler
 * returns null until run has created that handler. stop quits the looper.
 */
package com.ixlevan.android.notifications;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Process-wide singleton owning one looper thread. stop clears the instance, so getInstance
 * builds a new one afterwards.
 */
public class CommandExecuter {
    private LooperThread looperThread = null;
    private static CommandExecuter instance = null;
    private Handler handler = null;

    private CommandExecuter() {
        looperThread = new LooperThread();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized CommandExecuter getInstance() {
        if (instance == null) {
            instance = new CommandExecuter();
        }
        return instance;
    }

    private static class CommandHandler extends Handler {
        CommandListener listener = null;

        public CommandHandler(CommandListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onCommand(msg);
            }
        }
    }

    public synchronized void start(CommandListener listener, Handler handler) {
        PubNubLog.debug("[RC]CommandExecuter", "start()");

        // Must be stored before the thread starts, because run posts the running message through
        // this field.
        this.handler = handler;

        // A Thread can be started only once, so an already started thread has its looper quit and
        // is replaced by a new LooperThread.
        if (looperThread.getState() != Thread.State.NEW) {
            try {
                PubNubLog.debug("[RC]CommandExecuter", "interrupt looperThread");
                looperThread.interrupt();
                Handler oldHandler = looperThread.getHandler();
                if (oldHandler != null) {
                    oldHandler.getLooper().quit();
                }
                looperThread = null;
            } catch (Exception ex) {
                PubNubLog.error("[RC]CommandExecuter", "thread interrupt failed");
            }

            looperThread = new LooperThread();
        }

        // Set before start because run reads the listener when it builds the CommandHandler.
        looperThread.setListener(listener);
        looperThread.start();
    }

    public synchronized void stop() {
        PubNubLog.debug("[RC]CommandExecuter", "stop()");

        looperThread.setListener(null);
        looperThread.getHandler().getLooper().quit();
        looperThread = null;
        handler = null;
        instance = null;
    }

    public Handler getHandler() {
        return looperThread.getHandler();
    }

    private class LooperThread extends Thread {
        private CommandHandler handler = null;
        private CommandListener listener = null;

        public void setListener(CommandListener listener) {
            this.listener = listener;
        }

        public Handler getHandler() {
            return handler;
        }

        @Override
        public void run() {
            Looper.prepare();
            // Written on the looper thread and read by other threads through getHandler.
            handler = new CommandHandler(listener);
            // notify the caller's handler that the looper thread is running
            CommandExecuter.this.handler.sendEmptyMessage(NotificationService.MSG_LOOPER_THREAD_RUNNING);

            PubNubLog.debug("[RC]CommandExecuter", "run()");

            // Blocks here dispatching messages until start or stop quits this looper.
            Looper.loop();
        }

    }
}
