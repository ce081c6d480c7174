/*
 * Runs telephony commands inside an Android service. Command intents carry a parcelable command, a
 * request id and a result receiver. Each command is kept in a SparseArray keyed by request id so
 * that a later cancel intent can find it, and commands run one at a time on a single-thread
 * executor. Commands tagged as foreground start or stop show or remove a foreground notification
 * before they execute. On creation the service broadcasts zero call counts and initializes the
 * library and account registration if needed. When its task is removed, an alarm sends a restart
 * action five seconds later.
 */
package com.ixlevan.wtl.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.SparseArray;

import com.ixlevan.wtl.R;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.media.MediaSettings;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.service.command.LorsaTecCommand;
import com.ixlevan.wtl.utils.AccountManagment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * IxleVan Service class. All telephony actions are executing here. It is supposed to run as a separate <i>android.app.Service</i>.
 *
 * @see LorsaTecCommand
 * @see RcTelephonyServiceHelper
 *
 */
public class RcTelephonyService extends Service {
  private static final String TAG ="RcTelephonyService";


  /**
   * Intent's action to execute a command in the service. 
   **/
  public static final String ACTION_EXECUTE_COMMAND      = WtlInstance.PACKAGE + ".ACTION_EXECUTE_COMMAND";
  
  /**
   * Intent's action to cancel executing of a command in the service.
   **/
  public static final String ACTION_CANCEL_COMMAND       = WtlInstance.PACKAGE + ".ACTION_CANCEL_COMMAND";
  
  /**
   * Intent's action to restart the service.
   **/
  public static final String ACTION_RESTART_COMMAND       = WtlInstance.PACKAGE + ".ACTION_RESTART_COMMAND";
  
  /**
   * Extra for <i>ACTION_EXECUTE_COMMAND</i> and <i>ACTION_CANCEL_COMMAND</i> Intent's to pass the request identifier.
   **/
  public static final String EXTRA_REQUEST_ID            = WtlInstance.PACKAGE + ".EXTRA_REQUEST_ID";
  
  /**
   * Extra for <i>ACTION_EXECUTE_COMMAND</i> Intent's to pas an instance of the <i>ResultReceiver</i> class.
   **/
  public static final String EXTRA_STATUS_RECEIVER       = WtlInstance.PACKAGE + ".STATUS_RECEIVER";
  
  /**
   * Extra for <i>ACTION_EXECUTE_COMMAND</i> Intent's to pas an instance of the <i>LorsaTecCommand</i> class.
   **/
  public static final String EXTRA_COMMAND               = WtlInstance.PACKAGE + ".EXTRA_COMMAND";

  /**
   * Number of threads to process commands at the same time.
   **/
  private static final int NUM_THREADS = 1;
  /**
   * With one thread, commands run one at a time in the order they were submitted; the executor is
   * shut down by stop() when the service is destroyed.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(RcTelephonyService.NUM_THREADS);
  /**
   * Keyed by EXTRA_REQUEST_ID and guarded by synchronizing on itself, because onStartCommand adds
   * entries on the main thread while the executor thread removes them.
   */
  private SparseArray<RunningCommand> runningCommands = new SparseArray<RunningCommand>();
  RcPhoneManager phoneManager;
  IgnoreIncomingCallReceiver ingoreIncomingCallReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
    stopForeground(true);
    
    // Broadcasts total and on-hold call counts of zero so listeners start from a state with no
    // calls.
    Intent intent = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
    intent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL,      0);
    intent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD,  0);
    getApplication().getApplicationContext().sendBroadcast(intent);

    phoneManager = new RcPhoneManager();
    MediaSettings.initMediaSettings(getApplication().getApplicationContext());
    Logger.d("onCreate() RcTelephonyService");
    // If the service starts before the library is initialized, it initializes it and registers the
    // stored account; with no stored account it calls processRestart instead.
    if (!WtlInstance.isInitialized()){
    	Logger.d("WtlInstance is not initialized");
        WtlInstance.initialize(getApplication(), false);
      if (!PhoneManager.registrationManager().isRegistred() && !PhoneManager.registrationManager().isRegistrationInProgress()){
    	  if (AccountManagment.getAccount(getApplication())!=null)
    		  PhoneManager.registrationManager().register(AccountManagment.getAccount(getApplication()), (RegistrationManager.IncomingCallCallback) null);
    	  else 
    		  WtlInstance.processRestart(getApplication());
      }
    }else{
  	Logger.d("WtlInstance is initialized");
    }

    init();
  }

  private void init(){
	  Logger.v("Init Telephony Service");
	 try{ 
    phoneManager.init(WtlInstance.getContext());
    ingoreIncomingCallReceiver = new IgnoreIncomingCallReceiver();
    IntentFilter ingoreIncomingCallIntentFilter = new IntentFilter(WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
    // The receiver only accepts broadcasts from senders that hold the internal permission.
    registerReceiver(ingoreIncomingCallReceiver, ingoreIncomingCallIntentFilter, "com.ixlevan.android.INTERNAL_PERMISSION", null);

    
    // Set only when every step above succeeds; otherwise onStartCommand calls init again on the
    // next start.
    isStarted = true;
    Logger.v("Initialization Telephony Service complete");
	 }catch(Exception ex){Logger.e(TAG, "Init Telephony Service error", ex);}
  }
  
  @Override
  public IBinder onBind(Intent intent) {return null;}
  
  private void notifyServiceState(boolean serviceState){
		Intent intent = new Intent(WtlInstance.ACTION_VOIP_SERVICE_STATE);
	    intent.putExtra("state", serviceState);
	    sendBroadcast(intent);
	}
  
  @Override
  public void onDestroy() {
	notifyServiceState(false);
	  
	try{  
    // Wrapped because unregisterReceiver throws if init failed before the receiver was registered.
    unregisterReceiver(ingoreIncomingCallReceiver);
	}catch(Exception ex){Logger.e(TAG, "unregisterReceiver(ingoreIncomingCallReceiver) error", ex);}
	stop();
	try{
    phoneManager.dispose();
	}catch(Exception ex){Logger.e(TAG, "phoneManager.dispose error", ex);}
    super.onDestroy();
    Logger.d("RcTelephonyService","onDestroy");
  }

  boolean isStarted = false;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
	  if (!isStarted)
		  init();
	  
    // A null intent means the system recreated the service after killing it, because START_STICKY
    // is returned; the library is reinitialized and no command runs.
    if (intent == null){
    	Logger.d("RcTelephonyService: restart service");
    	try{
    		if (WtlInstance.getContext()!=null)
        	WtlInstance.reinit();
    	}catch(Exception ex){Logger.e(TAG, "WtlInstance.reinit() error", ex);}
    	
    	return Service.START_STICKY;
    }
    
    if(ACTION_EXECUTE_COMMAND.equals(intent.getAction())) {
      // The entry is stored before submission so that a cancel intent arriving while the command
      // waits in the queue can still find it.
      RunningCommand command = new RunningCommand(intent);
      synchronized(runningCommands){
        runningCommands.append(getCommandId(intent), command);
      }
      executor.submit(command);
    } else if(ACTION_CANCEL_COMMAND.equals(intent.getAction())) {
      RunningCommand command;
      synchronized(runningCommands){
        command = runningCommands.get(getCommandId(intent));
      }
      // Ids that are unknown, missing (-1) or already finished are ignored.
      if (command!= null){
        command.cancel();
      }
    } else if(ACTION_RESTART_COMMAND.equals(intent.getAction())) {
    	Logger.d("RcTelephonyService: restart service by ACTION_RESTART_COMMAND");
    	try{
        // This action comes from the alarm set in restartWithAlarmService.
        if (!WtlInstance.isInitialized())
          WtlInstance.initialize(getApplication(), true);
        else
          WtlInstance.reinit();
    	}catch(Exception ex){Logger.e(TAG, "ACTION_RESTART_COMMAND error", ex);}
    }
    return START_STICKY;
  }

  private class IgnoreIncomingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra defaults to false, so incoming calls are not ignored.
      boolean ignoreIncomingCall = intent.getBooleanExtra(WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE, false);
      PhoneManager.setIngoringIncomingCalls(ignoreIncomingCall);
    }
  }

  private void stop(){
	  Logger.d("call stop RcTelephonyService");
	// The isStarted check makes the shutdown run once; queued commands get 1000 ms to finish, and
	// shutdownNow is only called if that wait is interrupted, not when it times out.
	if (isStarted){  
	    isStarted = false;
	    executor.shutdown();
	    try{
	      executor.awaitTermination(1000L, TimeUnit.MILLISECONDS);
	    }catch(InterruptedException e){
	      Logger.w("RcTelephonyService", "Stop RcTelephonyService awaitTermination exception: "+e.toString()+", try shutdownNow");
	      executor.shutdownNow();
	    }
	}
  }

  /**
   * Wraps one command intent; cancel forwards to the command parsed in the constructor.
   */
  private class RunningCommand implements Runnable{
    private Intent intent;
    private LorsaTecCommand command;
    public RunningCommand(Intent intent){
      this.intent = intent;
      command = getCommand(intent);
    }

    public void cancel(){
      command.cancel();
    }

    public void run(){
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      LorsaTecCommand command = getCommand(intent);
      Logger.v(String.format("Telephony Service got command: %s, %s", intent.getAction(), command.getTag()));
      // Tags are matched by exact string, and the foreground state changes before execute, so the
      // notification is already shown while that command runs.
      if (command.getTag().equals("StartForegroundActionCommand")){
        startForeground();
      }else if (command.getTag().equals("StopForegroundActionCommand")){
        stopForeground();
      }
      try{
        command.execute(intent, getApplicationContext(), getReceiver(intent), phoneManager);
      }catch(RuntimeException ex){
        Logger.e(TAG, "Telephony Service command execute error", ex);
      }finally{
        shutdown();
      }
    }

    private void shutdown() {
      synchronized(runningCommands) {
        runningCommands.remove(getCommandId(intent));
      }
    }
  }


  /**
   * Tracks the foreground state so that repeated start or stop commands do not post or remove the
   * notification twice.
   */
  boolean isForegraund = false;
  private void startForeground(){
    if (!isForegraund){
      isForegraund = true;
      @SuppressWarnings("deprecation")
      Notification note = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
              new Notification.Builder(this, WtlInstance.getOngoingCallChannelId(this)).setTicker(" ").setAutoCancel(false).setContentTitle(" ").setContentText(" ").setSmallIcon(R.drawable.ic_stat_notify_call).getNotification()
              : new Notification.Builder(this).setTicker(" ").setAutoCancel(false).setContentTitle(" ").setContentText(" ").setSmallIcon(R.drawable.ic_stat_notify_call).getNotification();
      startForeground(1432, note);
    }
  }

  private void stopForeground(){
    if (isForegraund){
       stopForeground(true);
       isForegraund = false;
    }
  }

  private ResultReceiver getReceiver(Intent intent){return intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);}
  private LorsaTecCommand getCommand(Intent intent){return intent.getParcelableExtra(EXTRA_COMMAND);}
  /**
   * Returns -1 when the intent has no request id.
   */
  private int getCommandId(Intent intent){return intent.getIntExtra(EXTRA_REQUEST_ID, -1);}

  @Override
  public void onTaskRemoved (Intent rootIntent){
	    // Leaves the foreground state and broadcasts zero calls, since the task that showed them
	    // is gone.
	    stopForeground();
	    if (WtlInstance.getContext()!=null){
	        Intent intent = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
	        intent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL,      0);
	        intent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD,  0);
	        WtlInstance.getContext().sendBroadcast(intent);
	    }
	    restartWithAlarmService();
	    super.onTaskRemoved(rootIntent);
	}
  
  private void restartWithAlarmService() {
  	// Explicit intent to this service class with the restart action, which onStartCommand handles;
  	// FLAG_ONE_SHOT lets the pending intent fire only once.
  	Intent restartAlarmIntent = new Intent(getApplicationContext(), this.getClass());
  	restartAlarmIntent.setPackage(getPackageName());
  	restartAlarmIntent.setAction(RcTelephonyService.ACTION_RESTART_COMMAND);
      PendingIntent restartIntent = PendingIntent.getService(getApplicationContext(),
      		1, restartAlarmIntent, PendingIntent.FLAG_ONE_SHOT);
      Logger.i( "try to restart with alarm service");
      AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
      // ELAPSED_REALTIME does not wake the device, so the restart fires at least 5000 ms from now,
      // or later if the device is asleep.
      alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000L, restartIntent);
  }
}
