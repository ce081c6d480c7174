/*
 * Lists the current log followed by archived log files, and offers send, view and delete for each
 * row through a context menu opened by long press or tap. Viewing runs through the handler. A
 * LOAD_LOG_COMPLETED message shows a progress dialog and starts a LogFetchThread. That thread
 * posts LOAD_LOG_COMPLETED2 with the exported text, and the handler then dismisses the dialog and
 * opens LogObserveScreen. The UI thread and the worker share two flags, screenActive and the
 * thread's cancelled flag. A back press clears them so that a finished export is dropped instead
 * of shown.
 */
package com.ixlevan.android;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.logging.LogFilesSender;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.diagnostics.FileHelper;
import com.lorsatec.android.logging.diagnostics.LogArchiver;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class LoggingScreen extends ListActivity implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, ActivityCallback
{

    /**
     * Menu item ids are offsets from Menu.FIRST, and onContextItemSelected switches on them.
     */
    private static final int SEND_ALL_MENU_ITEM = Menu.FIRST + 0;

    private static final int MENU_ITEM_VIEW = Menu.FIRST + 1;

    private static final int MENU_ITEM_DELETE = Menu.FIRST + 2;

    /**
     * Handler message codes: LOAD_LOG_COMPLETED starts a load for the log name in obj, and
     * LOAD_LOG_COMPLETED2 carries the exported text back from the worker.
     */
    private static final int LOAD_LOG_COMPLETED = 5;

    private static final int LOAD_LOG_COMPLETED2 = 6;

    /**
     * Both dialog ids build the same progress dialog in onCreateDialog; only
     * DIALOG_VIEW_LOG_INCLUDE_HEADER is shown by this class.
     */
    private static final int DIALOG_VIEW_LOG_INCLUDE_HEADER = 1;

    private static final int DIALOG_VIEW_LOG = 0;

    private static final String TAG = "[RC]LoggingScreen";

    /**
     * Filled from the extra_after_internal_error intent extra and passed to
     * LogFilesSender.setCollectAll on every send.
     */
    private boolean afterInternalError;

    /**
     * Holds the last dialog built by onCreateDialog; onPrepareDialog and the result branch use
     * this field, not the dialog argument.
     */
    ProgressDialog progressDialog;

    LogFetchThread loadTask;
    
    /**
     * A result that arrives while this is false is ignored. cancelPendingLoad clears it, and a new
     * load request sets it again.
     */
    private boolean screenActive = true;

    /**
     * The handler is created during construction with no explicit looper, so it is bound to the
     * creating thread's looper; its branches touch dialogs and start activities.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
			{
				if (msg == null) return;
				String logFileName;
				switch (msg.what)
				{
				case LOAD_LOG_COMPLETED:
					logFileName = (String)msg.obj;
					// Only one fetch is tracked at a time: an earlier one is cancelled before
					// being replaced, so its result is never sent once it has seen the flag.
					if(null != loadTask)
					{
						cancelPendingLoad();
						loadTask = null;
				    }					
					// Must follow cancelPendingLoad, which cleared this flag; otherwise the new
					// load's result would be ignored.
					screenActive = true;
					LoggingScreen.this.showDialog(DIALOG_VIEW_LOG_INCLUDE_HEADER);
					loadTask = new LogFetchThread(LoggingScreen.this.handler, logFileName);
					loadTask.start();
					break;
				case LOAD_LOG_COMPLETED2:
					// Skips the result once the activity is finishing or after cancelPendingLoad,
					// so no viewer opens behind a back press.
					if (!LoggingScreen.this.isFinishing() && screenActive)
					{
	                	try{
							if(loadTask!= null)
								loadTask = null;
							progressDialog.dismiss();
							// A null export only dismisses the dialog; otherwise the text is
							// passed to LogObserveScreen under the logContent key.
							if (msg.obj != null)
							{
								Intent i = new Intent(LoggingScreen.this.getApplicationContext(), LogObserveScreen.class);
								Bundle b = new Bundle();
								b.putString("logContent", (String)msg.obj);
								i.putExtras(b);
								LoggingScreen.this.startActivityForResult(i, 0);
							}
	                	}catch(Throwable t)
						{
							Logger3.errorWithStack(TAG, " open log viewer ", t);
							
						}
					}
						
				}
			}catch(Throwable t)
            {
            	Logger3.errorWithStack(TAG, " ", t);
            }
        }
    };

    // AppDynamics instrumentation flag
    static
    {
        try
        {
            if (!com.appdynamics.eumagent.runtime.b_2.a)
            {
                com.appdynamics.eumagent.runtime.b_2.a = true;
            }
        }
        catch (Throwable t)
        {
        }
    }

	/**
	 * Exports one log away from the UI thread. cancelled is volatile because the UI thread sets it
	 * while run reads it.
	 */
	public class LogFetchThread extends Thread
    {
    	private Handler handler = null;
    	
        public volatile boolean cancelled = false;
    	
    	public String logName = "";

        LogFetchThread(Handler h, String name)
        {
            super("UnZipThread");
            // If either argument is null, handler stays null and run does nothing.
            if(h != null && name != null)
            {
	        	handler = h;
	        	logName = name;
            }   
        }

        /**
         * Reports only the cancel flag, not whether the thread is alive.
         */
        public boolean isRunning()
        {
            return !cancelled;
        }

        @Override
        public void run()
        {
            try
            {
				if (handler != null && !cancelled)
				{
					Message message = handler.obtainMessage();
					message.what = LOAD_LOG_COMPLETED2;
					// exportLog receives the thread itself; the isRunning check after it drops the
					// result if cancellation came during the export.
					message.obj = LogArchiver.exportLog(this);
					if (isRunning())
						handler.sendMessage(message);
				}
            }catch(Throwable t)
            {
            	Logger3.errorWithStack(TAG, " UnZipThread ", t);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		g.a(this, savedInstanceState);
        try
        {
        	super.onCreate(savedInstanceState);
        	ActivityUtils.lockPortraitIfPhone(this);
        	screenActive = true;
	        setContentView(R.layout.logging_and_troubleshooting_screen_view);
	        // Row 0 is always the current-log label and later rows are archived names; other
	        // methods rely on position 0 meaning the current log.
	        String[] logs = getLogFileNames();
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.logging_and_troubleshooting_list_item, logs);
	        setListAdapter(adapter);
	        ListView lv = getListView();
	        if (lv != null)
	        {
				g.a(lv, this);
	            // Long press opens the menu; onItemClick opens the same menu on a tap.
	            this.registerForContextMenu(getListView());
	        }
	        AndroidVersion.setupListView(lv, TAG);
        }catch(Throwable t)
        {
        	Logger3.errorWithStack(TAG, " Logging screen ", t);
        }
        afterInternalError = getIntent().getBooleanExtra("extra_after_internal_error", false);
        
        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
        // Only the back button acts, and it finishes without calling cancelPendingLoad.
        headerView.setButtonsClickCallback(new HeaderViewBase.HeaderButtons()
		{
			@Override
			public void onExtraButtonClick(){}
			@Override
			public void onTitleClick(){}
			@Override
			public void onRightButtonClick(){}
			@Override
			public void onLeftButtonClick(){}
			@Override
			public void onBackButtonClick(){
		        LoggingScreen.this.finish();
			}
		});

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	ProgressDialog dialog = null;
        // Unknown ids return null; both known ids assign progressDialog, which the rest of the
        // class reads.
        switch (id)
        {
        case DIALOG_VIEW_LOG:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.landt_collecting_log_message));
            dialog = progressDialog;
            break;
        case DIALOG_VIEW_LOG_INCLUDE_HEADER:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.landt_collecting_log_message));
            dialog = progressDialog;
            break;
        }
        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Any non-zero start counts as an archived row, so delete and view are offered unless the
        // row is proven to be position 0.
        int index = 42;
        if (menuInfo != null)
        {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            index = adapterMenuInfo.position;
        }
        else if (v != null)
        {
        	try
			{
				// Without adapter info, the row counts as the current log only when its text
				// equals the current-log label.
				String s = (String) ((TextView) v).getText();
				if (s != null && s.equals(getString(R.string.landt_current_log)))
					index = 0;
			}catch(Throwable t)
            {
            	Logger3.errorWithStack(TAG, " onCreateContextMenu ", t);
            }
        }

        // Send is added for every row. Delete and view are added only for archived rows, and view
        // is hidden when the disable_logs_view extra is true.
        menu.add(0, SEND_ALL_MENU_ITEM, 0, R.string.landt_send_log);
        if (0 != index)
        {
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.landt_delete_log);
            if(!getIntent().getBooleanExtra("disable_logs_view", false))
            	menu.add(0, MENU_ITEM_VIEW, 0, R.string.landt_view_log);
        }

    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Below SDK 5 the platform does not call onBackPressed, so the first non-repeated back key
		// is routed there by hand; super still runs afterwards.
		if (AndroidVersion.getSdkVersion() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			onBackPressed();
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public void onBackPressed()
    {
    	cancelPendingLoad();
		finish();
	}
    
    /**
     * Does not interrupt the thread; it only sets flags that the worker and handler check, so a
     * running export finishes and its result is discarded.
     */
    void cancelPendingLoad()
    {
        screenActive = false;
        if(null != loadTask)
        {
        	loadTask.cancelled = true;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, so the reused dialog's progress and texts are reset for each
        // load.
        switch (id)
        {
        case DIALOG_VIEW_LOG:
            progressDialog.setProgress(0);
            progressDialog.setTitle(getString(R.string.landt_collecting_log_message));
            progressDialog.setMessage(getString(R.string.landt_collecting_log_message));
            break;
        case DIALOG_VIEW_LOG_INCLUDE_HEADER:
            progressDialog.setProgress(0);
            progressDialog.setTitle(getString(R.string.landt_collecting_log_message));
            progressDialog.setMessage(getString(R.string.landt_collecting_log_message));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info;
        try
        {
            // A menu info of another type leaves the item unhandled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        catch (ClassCastException e)
        {
            return false;
        }
        try
        {
            String logName = null;
            // For position 0 logName stays null; archived rows are turned into a file path by
            // FileHelper.getLogPath.
            if (info.position != 0)
            {
                ListView listView = getListView();
                logName = FileHelper.getLogPath((String) listView.getItemAtPosition(info.position));
            }

            switch (item.getItemId())
            {
            case SEND_ALL_MENU_ITEM:
            {
                // send the current log, or the selected archived log
                LogFilesSender sender = new LogFilesSender(this);
                sender.setCollectAll(afterInternalError);
                // Position 0 collects the live logs; other rows send only their one archived file.
                if (info.position == 0)
                    sender.startCollecting();
                else
                    sender.sendFile(logName);
                break;
            }
            case MENU_ITEM_VIEW:
            	Message msg = handler.obtainMessage();
				// Viewing is requested through the handler rather than by starting the thread
				// here, and the current log is never loaded this way.
				if(msg != null && info.position != 0)
				{
					msg.what = LOAD_LOG_COMPLETED;
					msg.obj = logName;
					handler.sendMessage(msg);
				}
                break;
            case MENU_ITEM_DELETE:
                // The list is rebuilt only when FileHelper reports the deletion succeeded.
                if (FileHelper.deleteLogFile(logName))
                    refreshList();
                break;
            default:
                break;
            }
        }
        catch(Throwable t)
        {
        	Logger3.errorWithStack(TAG, "onContextItemSelected: ", t);
        }
        // Returns true even after a logged error, marking the item as consumed.
        return true;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		g.a(this, newConfig);
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
    protected void onResume()
    {
		g.b(this);
        super.onResume();
        // update list
        refreshList();
        
    }
    
    @Override
    public void onDestroy()
    {
		g.e(this);
        super.onDestroy();
        
        // Removes messages already queued before dropping the reference to the handler.
        if(handler != null)
        {
        	try{
				handler.removeCallbacksAndMessages(null);
			}catch(Throwable t)
			{
				Logger3.errorWithStack(TAG, "handler removeCallbacksAndMessages", t);
			}
        	handler = null;
        }
    }

    private void refreshList()
    {
        String[] logs = getLogFileNames();
        // A null result leaves the current adapter unchanged.
        if (logs == null)
            return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.logging_and_troubleshooting_list_item, logs);
        
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds an array one longer than the file list. For example, archived files a and b give
     * [current-log label, a, b], and no files give only the label. Returns null if the listing
     * throws.
     */
    private String[] getLogFileNames()
    {
    	String[] str = null;
    	try{
        	int count = 0;
			String[] logs = FileHelper.listLogFiles();
			if(logs != null)
	        	count = logs.length;
	        str = new String[count + 1];
	        if(logs != null)
	        	System.arraycopy(logs, 0, str, 1, logs.length);
	        str[0] = getString(R.string.landt_current_log);
    	}catch(Throwable t)
        {
        	Logger3.errorWithStack(TAG, " ", t);
        }
		
        return str;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        if (v != null)
        {
        	try{
				openContextMenu(v);
        	}catch(Throwable t)
			{
				Logger3.errorWithStack(TAG, " onItemClick ", t);
			}
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {   
		g.a(this, ev);
		return super.dispatchTouchEvent(ev);
    }

	@Override
	protected void onPause()
	{
		g.c(this);
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		g.f(this);
		super.onRestart();
	}
	
	@Override
	protected void onStart()
	{
		g.a(this);
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		g.d(this);
		super.onStop();
	}
}
