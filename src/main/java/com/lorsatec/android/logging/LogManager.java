/*
 * Coordinates the app's file logging around an in-memory LogBuffer. initialize prepares the
 * buffer, records the app type and installs a CrashHandler as the default uncaught exception
 * handler; it must run first because the archiving paths call equals on that type.
 * flushRuntimeLogAsync drains the buffer into RuntimeLog.applog on a background thread, and once
 * that file passes 100 MiB a second thread cuts it to its last 50 MiB. archiveLogs and
 * archiveRuntimeLogs write a timestamped log file with the buffer contents plus application,
 * device and memory sections, add an exported user log and a logcat dump, zip them into the log
 * directory and return the zip path or null. The volatile flags writingRuntimeLog and truncating,
 * changed under the class lock, allow at most one flush at a time and let archiveRuntimeLogs wait
 * for a running flush.
 */
package com.lorsatec.android.logging;

import android.text.TextUtils;
import android.util.Log;

import com.lorsatec.android.logging.diagnostics.AppInfoReport;
import com.lorsatec.android.logging.diagnostics.CrashHandler;
import com.lorsatec.android.logging.diagnostics.DeviceInfo;
import com.lorsatec.android.logging.diagnostics.FileHelper;
import com.lorsatec.android.logging.diagnostics.LogArchiver;
import com.lorsatec.android.logging.diagnostics.LogcatDumper;
import com.lorsatec.android.logging.diagnostics.SystemInfoWriter;
import com.lorsatec.android.logging.diagnostics.TimestampFormatter;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collects the runtime log together with application, device and memory
 * information into log files and zip archives.
 * 
 * Start with invoking #initialize method, which also installs the
 * uncaught exception handler.
 */
public class LogManager
{
    /**
     * Non-null once initialize has run; initialize checks it so the default uncaught exception
     * handler is installed only on the first call.
     */
    private static CrashHandler crashHandler = null;

    /**
     * Chooses what archiveLogs collects and how files are named: APPLICATION gives "Application"
     * zip prefixes and ".applog" runtime files, while SERVICE and MONOLITHIC both give "Service"
     * and ".srvlog".
     */
    public enum AppType
    {
        SERVICE, APPLICATION, MONOLITHIC
    }

    /**
     * UNCAUGHT_EXCEPTION names the zip "Crash" and appends the throwable passed in data[0]; the
     * other two name it "Runtime" and add the exported user log.
     */
    public enum LogTrigger
    {
        UNCAUGHT_EXCEPTION,
        USER_INITIATED,
        REMOTE_INITIALIZED_LOG_COLLECTION
    }

    /**
     * Constant names are written verbatim as section headers between separator lines, for example
     * "DEVICE_INFO".
     */
    private static enum LogSection
    {
        UNCAUGHT_EXCEPTION,
        APPLICATION_LOG,
        DEVICE_INFO,
        APPLICATION_INFO,
        MEMORY_INFO
    }

    /**
     * True while a TruncateLogTask is pending or running; flushRuntimeLogAsync refuses to start a
     * writer while it is set, so nothing appends to RuntimeLog.applog during the cut and rename.
     */
    private static volatile boolean truncating = false;
    /**
     * True from the moment flushRuntimeLogAsync starts a writer until that writer clears it under
     * the class lock and calls notifyAll, which is what archiveRuntimeLogs waits on.
     */
    private static volatile boolean writingRuntimeLog = false;
    /**
     * Null until initialize runs; archiveLogs, resolveLogDirectory and writeRuntimeLog call equals
     * on it.
     */
    private static AppType appType = null;

    public static AppType getAppType()
    {
        return appType;
    }

    private static void setAppType(AppType targetAppType)
    {
        LogManager.appType = targetAppType;
    }
    

    /**
     * Safe to call more than once in the sense that the app type is overwritten each time while
     * the crash handler is created and registered only when none exists yet.
     */
    public synchronized static void initialize(AppType targetAppType)
    {
        LogBuffer.ensureBuffer();
        setAppType(targetAppType);
        if (LogManager.crashHandler == null)
        {
        	crashHandler = new CrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    /**
     * Builds one zip for the trigger from up to four inputs: the app log directory, a fresh
     * runtime log file, the exported user log (manual and remote triggers only) and a logcat dump.
     * Returns the zip path, or null when the log directory is missing, nothing was gathered or
     * anything inside the try throws; such failures are logged through Logger3.
     */
    public static synchronized String archiveLogs(LogTrigger trigger, Object[] data)
    {
        String zipFile = null;

        // For example SERVICE with UNCAUGHT_EXCEPTION gives "Service.Crash" and APPLICATION with
        // USER_INITIATED gives "Application.Runtime"; MONOLITHIC also yields "Service". This runs
        // before the try, so appType must already be set.
        String zipFileNamePrefix = (LogManager.appType.equals(AppType.APPLICATION) ? "Application" : "Service") + "." + (trigger.equals(LogTrigger.UNCAUGHT_EXCEPTION) ? "Crash" : "Runtime");
        List<String> filesToZip = new ArrayList<String>(5);
        try
        {
        	String logsDirPath = getLogDirectory();
        	    
            if (logsDirPath != null)
            {
            	File logsDir = new File(logsDirPath);
            	// Nothing is written unless the log directory already exists; otherwise zipFile
            	// stays null.
            	if(logsDir != null && logsDir.exists() && logsDir.isDirectory())
            	{
                	// For each app type this resolves to FileHelper.getAppLogDirPath, so that
                	// directory's path joins the zip list.
                	String srcLogsDirPath = resolveLogDirectory();
                	if(srcLogsDirPath != null)
                	    filesToZip.add(srcLogsDirPath);
                	
                	// items is null here, so the runtime log section comes from the buffer flush
                	// rather than a merged, sorted list.
                	String filePath = writeRuntimeLog(logsDirPath, trigger, data, null);
                	if(filePath != null)
                		filesToZip.add(filePath);
                	
                	if(trigger.equals(LogTrigger.USER_INITIATED) || 
                		trigger.equals(LogTrigger.REMOTE_INITIALIZED_LOG_COLLECTION))
                	{
                		String  userLogsFilePath = FileHelper.exportUserLog();
                		if(userLogsFilePath != null)
                			filesToZip.add(userLogsFilePath);
                	}
                	
                	// Service builds dump logcat only for crash archives; application and
                	// monolithic builds dump it for every trigger.
                	if (LogManager.appType.equals(AppType.APPLICATION) || LogManager.appType.equals(AppType.MONOLITHIC) ||
                    		(LogManager.appType.equals(AppType.SERVICE) && trigger.equals(LogTrigger.UNCAUGHT_EXCEPTION) ))
                    {
                        String logcatFilePath = LogcatDumper.dumpLogcat(logsDirPath);
                        if (logcatFilePath != null)
                            filesToZip.add(logcatFilePath);
                    }
                	
                	// The list is not checked for emptiness here; createZip returns null when it
                	// is empty.
                	zipFile = createZip(filesToZip, logsDirPath, zipFileNamePrefix);
                }        	
            } 
        }
        catch (Throwable t)
        {
            Logger3.errorWithStack("[RC]LoggingManager", " exception during log finalization ",t);
        }

        return zipFile;
    }

    /**
     * Manual collection that always uses the "Application.Runtime" prefix whatever the app type
     * and, unlike archiveLogs, moves the live RuntimeLog.applog into the archive rather than
     * leaving it in place. Holding the class lock, it waits out any running flush; wait releases
     * the lock so the writer can finish, and an interrupted wait lands in the catch below and
     * yields null.
     */
    public synchronized static String archiveRuntimeLogs()
    {
        String zipFile = null;

        String zipFileNamePrefix = "Application.Runtime";
        List<String> filesToZip = new ArrayList<String>(3);
        try
        {
        	String logsDirPath = getLogDirectory();
        	    
            if (logsDirPath != null)
            {
            	File logsDir = new File(logsDirPath);
            	if(logsDir != null && logsDir.exists() && logsDir.isDirectory())
            	{
                	// Wait for a running flush thread so RuntimeLog.applog is not renamed mid-write.
                	while(writingRuntimeLog)
                		LogManager.class.wait();
                	// writeUserLog renames RuntimeLog.applog away, so the next flush starts a
                	// fresh file instead of re-archiving what is zipped here.
                	String filePath = writeUserLog(logsDirPath);
                	if(!TextUtils.isEmpty(filePath))
                		filesToZip.add(filePath);
                	
                	String  userLogsFilePath = FileHelper.exportUserLog();
            		if(!TextUtils.isEmpty(userLogsFilePath))
            			filesToZip.add(userLogsFilePath);
                	
                    String logcatFilePath = LogcatDumper.dumpLogcat(logsDirPath);
                    if (!TextUtils.isEmpty(logcatFilePath))
                        filesToZip.add(logcatFilePath);
                    
                	zipFile = createZip(filesToZip, logsDirPath, zipFileNamePrefix);
                }        	
            } 
        }
        catch (Throwable t)
        {
            Logger3.errorWithStack("[RC]LoggingManager", " exception during log finalization ",t);
        }

        return zipFile;
    }
    
    /**
     * Exact, case-sensitive match against one fixed dial string; null yields false.
     */
    public static boolean isUnlockCode(String dialString)
    {
        return null != dialString && dialString.equals("*74647464#");
    }
    
    private static String findAppLogDirectory()
    {
        if(LogManager.appType != null && LogManager.appType.equals(AppType.APPLICATION))
        {
        }
        return null; //by default directory to write data is the library determined logs directory.
    }
    
    /**
     * Returns the directory archived alongside the runtime log; for APPLICATION it first asks
     * findAppLogDirectory, which returns null, so all three types end at
     * FileHelper.getAppLogDirPath.
     */
    private static String resolveLogDirectory()
    {
        String srcLogDirPath = null;
        
        if(LogManager.appType.equals(AppType.APPLICATION))
        {
            srcLogDirPath = findAppLogDirectory();
            if(srcLogDirPath == null)
                srcLogDirPath = FileHelper.getAppLogDirPath();
        }
        else if(LogManager.appType.equals(AppType.SERVICE) || LogManager.appType.equals(AppType.MONOLITHIC))
        {
            srcLogDirPath = FileHelper.getAppLogDirPath();
        }
        return srcLogDirPath;
    }

    /**
     * Writes a timestamped runtime log file in logsDirPath holding, in order, the runtime log
     * section, the application/device/memory sections and, on a crash, the uncaught exception,
     * then returns its absolute path, or null on any Exception. A failure inside a section is
     * written into the file as an error block so the following sections are still attempted.
     */
    private static String writeRuntimeLog(String logsDirPath, LogTrigger trigger, Object data[], LogItem items[])
    {
        String runtimeLogFilePath = null;
        if (logsDirPath != null)
        {
            // The live file that RuntimeLogWriterTask appends to; this method leaves it at its
            // path, unlike writeUserLog which renames it.
            String memLogFilePath = logsDirPath + "/RuntimeLog.applog";
            // For example logsDir/RuntimeLog.<timestamp>.applog for APPLICATION and
            // logsDir/RuntimeLog.<timestamp>.srvlog for SERVICE or MONOLITHIC.
            runtimeLogFilePath = logsDirPath + "/" + "RuntimeLog"
                                        + "." +TimestampFormatter.currentTimestamp()
                                        + (LogManager.appType.equals(AppType.APPLICATION) ? ".applog" : ".srvlog");

            BufferedWriter outFile = null;
            try
            {
            	File memLogFile = new File(memLogFilePath);
            	File runtimeLogFile = new File(runtimeLogFilePath);
            	
            	if(memLogFile.exists())
            	{
            		FileUtils.copyFileIfAbsent(memLogFile, runtimeLogFile);
            		// Opened in append mode so the sections below follow whatever the timestamped
            		// file holds after FileUtils.copyFileIfAbsent.
            		outFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(runtimeLogFilePath,true)));
            	}
            	else
            	{
                	// With no live log yet, an empty file is created and written from the start.
                	runtimeLogFile.createNewFile();
                	outFile = new BufferedWriter(new FileWriter(runtimeLogFile.getAbsolutePath()));
            	}
            	
            	//write memory log
                try
                {
                    writeRuntimeEntries(outFile,items);
                }
                catch (Throwable t)
                {
                    outFile.write("\n=================================================\n");
                    outFile.write("ERROR storing runtimelog:");
                    outFile.write(Log.getStackTraceString(t));
                    outFile.write("\n=================================================\n");
                }
                
                //write system info
                try
                {
                    writeSystemInfo(trigger, outFile);
                }
                catch (Throwable t)
                {
                    outFile.write("\n=================================================\n");
                    outFile.write("ERROR storing device/application information:");
                    outFile.write(Log.getStackTraceString(t));
                    outFile.write("\n=================================================\n");
                }
                
                //write exception log if in crash
                if (trigger.equals(LogTrigger.UNCAUGHT_EXCEPTION) && data != null)
                    writeException((Throwable) data[0],outFile);
                
                //close the file
                outFile.close();
                
                //return file path
                runtimeLogFilePath = runtimeLogFile.getAbsolutePath();
            }
            catch (Exception e)
            {
                // Any Exception from opening or writing ends here, including a crash call whose
                // data array has no first element or whose first element is not a Throwable.
                runtimeLogFilePath = null;
            }
            finally
            {
            	// The second close covers paths where an exception skipped the close in the try;
            	// closing an already closed BufferedWriter has no effect.
            	try
            	{
                    if (outFile != null)
                        outFile.close();
            	}
            	catch (Exception e)
            	{
            		
            	}
            }
        }
        return runtimeLogFilePath;
    }

    /**
     * Like writeRuntimeLog with a USER_INITIATED info section and no exception section, but it
     * renames RuntimeLog.applog to the timestamped name instead of leaving it, and it always uses
     * the .applog extension.
     */
    private static String writeUserLog(String logsDirPath)
    {
        String runtimeLogFilePath = null;
        if (logsDirPath != null)
        {
            String memLogFilePath = logsDirPath + "/RuntimeLog.applog";
            runtimeLogFilePath = logsDirPath + "/RuntimeLog."
                                        + TimestampFormatter.currentTimestamp()
                                        + ".applog";
            BufferedWriter outFile = null;
            try
            {
            	File memLogFile = new File(memLogFilePath);
            	File runtimeLogFile = new File(runtimeLogFilePath);
            	if(memLogFile.exists())
            	{
            		// After the rename the timestamped path holds the former live log, and
            		// reopening it in append mode puts the flushed buffer and info sections after
            		// that content.
            		memLogFile.renameTo(new File(runtimeLogFilePath));
            		outFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(runtimeLogFilePath,true)));
            	}
            	else
            	{
                	runtimeLogFile.createNewFile();
                	outFile = new BufferedWriter(new FileWriter(runtimeLogFile.getAbsolutePath()));
            	}
            	
            	//write memory log
                try
                {
                    writeRuntimeEntries(outFile,null);
                }
                catch (Throwable t)
                {
                    outFile.write("\n=================================================\n");
                    outFile.write("ERROR storing runtimelog:");
                    outFile.write(Log.getStackTraceString(t));
                    outFile.write("\n=================================================\n");
                }
                
                //write system info
                try
                {
                    writeSystemInfo(LogTrigger.USER_INITIATED, outFile);
                }
                catch (Throwable t)
                {
                    outFile.write("\n=================================================\n");
                    outFile.write("ERROR storing device/application information:");
                    outFile.write(Log.getStackTraceString(t));
                    outFile.write("\n=================================================\n");
                }
                
                //close the file
                outFile.close();
                
                //return file path
                runtimeLogFilePath = runtimeLogFile.getAbsolutePath();
            }
            catch (Exception e)
            {
                runtimeLogFilePath = null;
            }
            finally
            {
            	try
            	{
                    if (outFile != null)
                        outFile.close();
            	}
            	catch (Exception e)
            	{
            		
            	}
            }
        }
        return runtimeLogFilePath;
    }

    /**
     * At most one writer thread runs: a call made while a flush or truncation is in progress is
     * dropped, not queued. The flag is set under the class lock before the thread starts, so the
     * next caller sees it at once.
     */
    public static synchronized void flushRuntimeLogAsync()
    {
        if(!truncating && !writingRuntimeLog)
        {
            writingRuntimeLog = true;
            new Thread(new RuntimeLogWriterTask()).start();
        }
    }
    
    /**
     * Called by RuntimeLogWriterTask while it holds the class lock and after it has set
     * truncating; this only starts the thread.
     */
    private static void truncateRuntimeLogAsync()
    {
        new Thread(new TruncateLogTask()).start();
    }
    
    /**
     * Background job that appends the drained buffer to RuntimeLog.applog, creating the file when
     * absent, then in every outcome clears writingRuntimeLog and wakes waiters. Write errors are
     * swallowed; only the size check and flag reset in the finally block affect other callers.
     */
    private static class RuntimeLogWriterTask implements Runnable
    {
        @Override
        public void run()
        {
            BufferedWriter outFile = null;
            // If no directory is available, the else branch still clears the flag; without that no
            // later flush could start and archiveRuntimeLogs would wait indefinitely.
            String logDir = getLogDirectory();
            if(logDir != null)
            {      
                String runtimeLogFilePath = logDir + "/RuntimeLog.applog";                 
                File runtimeLogFile = new File(runtimeLogFilePath);
                try
                {
                    try
                    {
                        if(runtimeLogFile.exists())
                        {
                            outFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(runtimeLogFilePath,true)));
                        }
                        else
                        {
                            runtimeLogFile.createNewFile();
                            outFile = new BufferedWriter(new FileWriter(runtimeLogFile.getAbsolutePath()));
                        }
                        
                        //write logs 
                        try
                        {
                            // Passing null selects the flush path of writeRuntimeEntries, which
                            // writes an APPLICATION_LOG header and hands the writer to
                            // LogBuffer.flushTo.
                            writeRuntimeEntries(outFile,null);
                        }
                        catch (Throwable t)
                        {
                            outFile.write("\n=================================================\n");
                            outFile.write("ERROR storing runtimelog:");
                            outFile.write(Log.getStackTraceString(t));
                            outFile.write("\n=================================================\n");
                        }
                        
                        //close the file
                        outFile.close();
                        
                    }
                    catch (Exception e)
                    {
                        
                    }
                    finally
                    {
                        try
                        {
                            if (outFile != null)
                                outFile.close();
                        }
                        catch (Exception e)
                        {
                            
                        }
                    }
                }
                finally
                {
                    // Same lock as flushRuntimeLogAsync and archiveRuntimeLogs, so they see the
                    // flag changes together with the notifyAll.
                    synchronized(LogManager.class)
                    {
                        // truncate once the runtime log exceeds 100 MB; the truncation flag is set
                        // before the writer flag clears, so no new flush starts in between
                        if(runtimeLogFile.exists() && runtimeLogFile.length() > 104857600L)
                        {
                            truncating = true;
                            truncateRuntimeLogAsync();
                        }
                        writingRuntimeLog = false;
                        LogManager.class.notifyAll();
                    }
                }
            }
            else
            {
                synchronized(LogManager.class)
                {
                    writingRuntimeLog = false;
                    LogManager.class.notifyAll();
                }
            }
        }

    }
    
    /**
     * Cuts RuntimeLog.applog to its last 50 MiB by copying the tail into TruncateLog.applog,
     * deleting the original and renaming the copy into its place. Every branch clears truncating
     * before leaving, so flushes can resume.
     */
    private static class TruncateLogTask implements Runnable
    {
        @Override
        public synchronized void run()
        {
            String truncateLogFilePath =  FileHelper.getLogDirPath() + "/TruncateLog.applog";
            String runtimeLogFilePath =  FileHelper.getLogDirPath() + "/RuntimeLog.applog";
            
            File runtimeLogFile = new File(runtimeLogFilePath);
            File truncateLogFile = new File(truncateLogFilePath);
            
            if (!runtimeLogFile.exists() || !runtimeLogFile.canRead())
            {
                truncating = false;
                return;
            }
            
            // The writer starts this task for sizes over 104857600 bytes (100 MiB); the size is
            // read again here, and a smaller file only clears the flag.
            if(runtimeLogFile.length() >= 104857600L)
            {
                // Files of Integer.MAX_VALUE bytes (about 2 GiB) or more are deleted outright
                // instead of truncated.
                if(runtimeLogFile.length() >= Integer.MAX_VALUE)
                {
                    Logger3.info("[RC]LoggingManager", "Log file >= 2G ");
                    runtimeLogFile.delete();
                    truncating = false;
                    return;
                }
                
                // New flushes stay blocked until the finally block resets this flag.
                truncating = true;
                FileChannel inFileChannel = null;
                FileChannel outFileChannel = null;
                
                try
                {
                    // keep only the last 50 MB of the runtime log
                    inFileChannel = new RandomAccessFile(runtimeLogFile,"rw").getChannel();
                    outFileChannel = new RandomAccessFile(truncateLogFile,"rw").getChannel();
                    // For example a 120 MiB file gives position 120 - 50 = 70 MiB, so bytes 70 to
                    // 120 MiB are kept; the 100 MiB check above keeps this from going negative.
                    long position = inFileChannel.size() - 52428800L;
                    Logger3.info("[RC]LoggingManager", "start truncateRuntimeLog size:" + inFileChannel.size());
                    inFileChannel.position(position);
                    // transferFrom reads from the source channel's current position, which is why
                    // position() is set first; offset 0 starts TruncateLog.applog at its
                    // beginning.
                    outFileChannel.transferFrom(inFileChannel, 0, 52428800L);
                    Logger3.info("[RC]LoggingManager", "finish truncateRuntimeLog size:" + outFileChannel.size());
                    
                    inFileChannel.close();
                    outFileChannel.close();
                    
                    // The original is removed only after both channels close; an IOException
                    // earlier skips this and leaves the untruncated log in place.
                    runtimeLogFile.delete();
                    truncateLogFile.renameTo(runtimeLogFile);
                    
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if(inFileChannel != null && inFileChannel.isOpen())
                            inFileChannel.close();
                        if(outFileChannel != null && outFileChannel.isOpen())
                            outFileChannel.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // Cleared even when the copy failed, so flushing resumes against whatever file
                    // is then at the runtime log path.
                    truncating = false;

                }
            }
            else
                truncating = false;
        }
    }

    /**
     * Returns null and creates nothing when the list is null or empty or logsDirPath is null.
     * Otherwise it names the archive prefix.timestamp.zip inside logsDirPath, zips the listed
     * paths with LogArchiver, then hands the same list to FileHelper.deleteFiles and runs
     * FileHelper.cleanupTempFiles.
     */
    private static String createZip(List<String> filesToZip, String logsDirPath, String zipFileNamePrefix)
    {
        String zipFile = null;
        if(filesToZip != null && filesToZip.size() > 0 && logsDirPath != null)
        {
            zipFile = logsDirPath + "/" + zipFileNamePrefix + "." + TimestampFormatter.currentTimestamp() + ".zip";
            LogArchiver.zipLogs(zipFile, filesToZip);
            FileHelper.deleteFiles(filesToZip);
            FileHelper.cleanupTempFiles();
        }
        return zipFile;
    }

    /**
     * Two modes. With extraItems null it writes an APPLICATION_LOG header and lets
     * LogBuffer.flushTo write the buffer. Otherwise it merges a getLogItems(true) snapshot with
     * the extra items, marks buffer items fromApp true and extras false, and writes them in time
     * order between opening and closing markers. A null writer writes nothing.
     */
    private static void writeRuntimeEntries(BufferedWriter outFile,LogItem[] extraItems) throws IOException
    {
        if(outFile != null)
        {
            if(extraItems != null)
            {
                LogItem[] logItems = getLogItems(true);
                List<LogItem> logItemList = new ArrayList<LogItem>();
                
                if(logItems != null)
                {
                    for(LogItem item : logItems)
                    {
                        if(item != null)
                        {
                            item.fromApp = true;
                            logItemList.add(item);
                        }
                    }
                }
                
                for(LogItem item : extraItems)
                {
                    if(item != null)
                    {
                        item.fromApp = false;
                        logItemList.add(item);
                    }
                }
                
                // Collections.sort is stable, so equal timestamps keep buffer items ahead of
                // extras; a buffer item at 5 and an extra at 3 come out extra first.
                Collections.sort(logItemList, new LogItemTimeComparator());
                
                outFile.write("\n=================================================\n");
                outFile.write(">>> Application and SIP Service Log");
                outFile.write("\n=================================================\n");
                
                for(LogItem item : logItemList)
                {
                    try
                    {
                        // A failing item is skipped so the rest of the list is still written.
                        outFile.write(item.toLogString());
                    }
                    catch (Throwable t)
                    {
                    }
                }
                
                outFile.write("\n=================================================\n");
                outFile.write("<<< Application and SIP Service Log");
                outFile.write("\n=================================================\n");
            }
            else
            {
                outFile.write("\n=================================================\n");
                outFile.write(LogSection.APPLICATION_LOG.toString());
                outFile.write("\n=================================================\n");
                LogBuffer.flushTo(outFile);
            }
        }
    }
    
    /**
     * Orders LogItems by timestamp, earliest first, returning -1, 0 or 1 from direct comparisons
     * so no difference is computed that could overflow.
     */
    private static class LogItemTimeComparator implements Comparator
    {
        @Override
        public int compare(Object l1, Object l2)
        {
            return compareByTime((LogItem)l1,(LogItem)l2);
        }

        public int compareByTime(LogItem l1, LogItem l2)
        {
            return l1.timestamp == l2.timestamp ? 0 : (l1.timestamp < l2.timestamp ? -1 : 1);
        }
        
    }

    /**
     * A null throwable writes nothing, and a write failure is ignored, which can leave the section
     * partly written.
     */
    private static void writeException(Throwable t, BufferedWriter outFile)
    {
        if (t != null)
        {
            try
            {
                outFile.write("\n=================================================\n");
                outFile.write(LogSection.UNCAUGHT_EXCEPTION.toString());
                outFile.write("\n=================================================\n");
                outFile.write(Log.getStackTraceString(t));
            }
            catch (Throwable ignore)
            {
            }
        }
    }

    /**
     * Writes APPLICATION_INFO, DEVICE_INFO and MEMORY_INFO sections in that order. Each dump call
     * has its own catch that writes the error into the file, so one failing source does not skip
     * the others, while an IOException from the writer itself silently abandons the remaining
     * sections.
     */
    private static void writeSystemInfo(LogTrigger trigger, BufferedWriter outFile)
    {
        if (outFile != null)
        {
            try
            {
                outFile.write("\n=================================================\n");
                outFile.write(LogSection.APPLICATION_INFO.toString());
                outFile.write("\n=================================================\n");
                try
                {
                    AppInfoReport.dumpAppInfo(IxleVanApp.getAppContext(), outFile);
                }
                catch(Throwable ls)
                {
                    outFile.write("ERROR storing application information:");
                    outFile.write(Log.getStackTraceString(ls));
                }
                outFile.write("\n=================================================\n");
                outFile.write(LogSection.DEVICE_INFO.toString());
                outFile.write("\n=================================================\n");
                try
                {
                    SystemInfoWriter.writeSystemInfo(outFile, IxleVanApp.getAppContext());
                }
                catch(Throwable ls)
                {
                    outFile.write("ERROR storing system information:");
                    outFile.write(Log.getStackTraceString(ls));
                }
                outFile.write("\n=================================================\n");
                outFile.write(LogSection.MEMORY_INFO.toString());
                outFile.write("\n=================================================\n");
                try
                {
                    DeviceInfo.writeMemoryInfo(outFile);
                }
                catch(Throwable ls)
                {
                    outFile.write("ERROR storing system information:");
                    outFile.write(Log.getStackTraceString(ls));
                }
            }
            catch (IOException ie)
            {
            }
        }
    }

    /**
     * Directory used by the archive and flush paths; clearAllLogs deletes getLogsFolder instead.
     */
    private static String getLogDirectory()
    {
        return FileHelper.getLogDirPath();
    }
    
    /**
     * Clears the (application side) log items collected so far.
     */
    public static synchronized void clearLogBuffer()
    {
    	// Failures from LogBuffer.clear are swallowed, so callers cannot tell whether the buffer
    	// was emptied.
    	try
    	{
    		LogBuffer.clear();
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    /**
     * Clears all the logs.
     * 1. both application side and logcat side.
     * 2. logs files also
     * 
     * @throws Exception if the logs folder or logcat could not be cleared.
     */
    public static synchronized void clearAllLogs() throws Exception
    {
    	// Holds the last IOException seen; deletion and logcat clearing are both attempted, and if
    	// both fail the logcat error is the one thrown.
    	IOException ex = null;

        // remove the logs folder
        File dir = getLogsFolder();
        // A missing folder is not treated as an error; only a failed delete is recorded.
        if(dir.exists())
        	try 
        	{
				org.apache.commons.io.FileUtils.deleteDirectory(dir);
			} 
        	catch (IOException e) 
        	{
        		ex = e;
				Logger3.errorWithStack("[RC]LoggingManager", "unable to clean logs " +dir.getAbsolutePath(),e);
			}
        // clear the internal buffer
		clearLogBuffer();
		
        // finally clear logcat
        Runtime runtime = Runtime.getRuntime();
        if (runtime != null) 
        {
            try 
            {
				// Runtime.exec starts the process and does not wait for it, so logcat may not be
				// empty yet when this method returns.
				runtime.exec("logcat -c");
			} 
            catch (IOException e) 
            {
        		ex = e;
				Logger3.errorWithStack("[RC]LoggingManager", "Unable to clean logcat logs", e);
			}
        }
        
        if(ex != null)
        	throw ex;
    }
    
    private static File getLogsFolder()
    {
		// Only builds the path; the folder is not created here.
		return new File(FileUtils.getInternalRcDirPath(), "logs");
    }
	
    /**
     * Gets the log items collected so far.
     *    
     * @return the log items, or null if they could not be obtained.
     */
    public static synchronized LogItem[] getLogItems(boolean applicationAndSipServiceOnly)
    {
    	// Stays null on failure; writeRuntimeEntries accepts a null snapshot and then writes only
    	// the extra items.
    	LogItem[] logItems = null;
    	try
    	{
    		logItems = LogBuffer.snapshot(applicationAndSipServiceOnly);
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return logItems;
    }
}
