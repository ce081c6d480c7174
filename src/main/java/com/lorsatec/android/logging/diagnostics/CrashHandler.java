/*
 * Installed as a thread's uncaught-exception handler, it logs each crash and then takes one of two
 * paths. A throwable that matches a DbErrorType gets its logs archived, GeneralErrorActivity
 * launched and the process ended, and never reaches the earlier handler. Any other throwable gets
 * its logs archived and an "App Crash" event sent with stack and device details, and is then
 * handed on to the handler that was the default when this object was built. That handler is read
 * in the constructor, so an instance has to be built before it replaces the default.
 */
package com.lorsatec.android.logging.diagnostics;

import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;
import android.util.Log;

import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.lorsatec.android.logging.LogManager;
import com.lorsatec.android.logging.Logger3;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Null when no default handler was set or the lookup threw; the crash is then not forwarded
     * anywhere.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler() {
        try {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        } catch (Throwable e) {
            Logger3.warn("[RC]RCUncaughtExceptionHandler", " constructor: " + e.toString());
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        Logger3.errorWithStack("[RC]RCUncaughtExceptionHandler", " "+ LogManager.getAppType()+" uncaught exception : ", ex);

        // Only the top-level throwable is tested, so a database error wrapped as the cause of
        // another exception takes the normal path. Here reportCrash and the earlier handler are
        // skipped.
        if (isDbError(ex) ) {
            Logger3.errorWithStack("[RC]RCUncaughtExceptionHandler", "uncaughtException: shouldLaunchDBErrorScreen()", ex);
            LogManager.archiveLogs(LogManager.LogTrigger.UNCAUGHT_EXCEPTION, new Object[]{ex});
            GeneralErrorActivity.launch(IxleVanApp.getAppContext());
            System.exit(0);
            return;
        }

        try {
            // Logs are archived and the crash reported before the previous handler runs, which on
            // Android normally ends the process. If either step throws, the previous handler still
            // runs.
            LogManager.archiveLogs(LogManager.LogTrigger.UNCAUGHT_EXCEPTION, new Object[]{ex});
            reportCrash(ex);
        } catch (Throwable e) {
            Logger3.warn("[RC]RCUncaughtExceptionHandler", " uncaughtException: " + e.toString());
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private boolean isDbError(Throwable ex) {
        for (DbErrorType errorType : EnumSet.allOf(DbErrorType.class)) {
            if (errorType.matches(ex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splitting on newline plus tab makes the first piece the exception's own line and each later
     * piece one frame. The first piece naming the com.ixlevan.android package becomes
     * CrashLocation; otherwise the exception message is used, which may be null.
     */
    private void reportCrash(Throwable ex) {
        final String stackTrace = Log.getStackTraceString(ex);
        final String[] stack = stackTrace.split("\n\t");
        if (stack.length > 0) {
            String crashLocation = ex.getMessage();
            for (String s : stack) {
                if (!TextUtils.isEmpty(s) && s.contains("com.ixlevan.android")) {
                    crashLocation = s;
                    break;
                }
            }
            final String appVersion = AppInfoReport.getBaseVersion();
            Map<String, String> params = new HashMap<String, String>();
            params.put("CrashLocation", crashLocation);
            params.put("CrashStack", stackTrace);
            params.put("Current Version", appVersion);
            params.put("Device Model", DeviceUtils.getDeviceModelInfo());
            params.put("Device OS", android.os.Build.VERSION.RELEASE);
            FlurryEvents.addDefaultParams(params);
            FlurryEvents.logEventWithProperties("App Crash", params);
        }
    }


    /**
     * A match needs both an instance of the class (subclasses count, via isInstance) and a message
     * containing the text. A null exception or a null message never matches.
     */
    enum DbErrorType {

        DB_CREATION_FAILED(RuntimeException.class, "DB creation failed"),
        DATABASE_DISK_IMAGE_IS_MALFORMED(SQLiteDatabaseCorruptException.class, "database disk image is malformed");

        private Class<? extends Throwable> exceptionType;
        private String message;

        boolean matches(Throwable exception) {
            return exception != null
                    && exceptionType.isInstance(exception)
                    && exception.getMessage() != null
                    && exception.getMessage().contains(message);
        }

        DbErrorType(Class<? extends Throwable> exceptionType, String message) {
            this.exceptionType = exceptionType;
            this.message = message;
        }

    }

}
