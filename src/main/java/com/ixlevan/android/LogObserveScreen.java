/*
 * Displays the text of a log file whose path arrives in the logContent extra, reading it off the
 * main thread and deleting the file afterwards. onCreate starts a LogReaderTask thread. The task
 * reads the file through readFileContents and posts the text to handler as a message with what 0.
 * The handler then sets that text on the logText view. onDestroy drops pending messages and clears
 * the handler reference.
 */
package com.ixlevan.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.listeners.GoBackTracker.DismissMethod;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class LogObserveScreen extends SwipeBackActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.log_observe);

		// Nothing is read when the intent has no extras or the layout lacks logText.
		try {
			Bundle b = getIntent().getExtras();
			if(b !=null){
				String sub = b.getString("logContent");
				TextView content = (TextView)findViewById(R.id.logText);
				
				if(content!=null){
					// Read the log file on a background thread
					Thread t = new Thread(new LogReaderTask(sub),"LogObserver:onCreate");
					t.start();
				}
			}
		} catch (Throwable err) {Logger3.errorWithStack("[RC] LogObserveScreen "," onCreate ",err);}
		
		
	}

	/**
	 * Reads the file line by line and ends each line, the last one included, with a newline.
	 * Returns null for a null name. On a read failure the error is logged and the text read so far
	 * is returned, for example an empty string when the file cannot be opened. The file is deleted
	 * in finally after the streams are closed, so a failed read removes it too.
	 */
	String readFileContents(String filename) {

		StringBuffer strLine = null;
		if (filename != null) {
			File logFile = null;
			FileInputStream fileStream = null;
			BufferedReader reader = null;
			DataInputStream dataIn = null;
			try {
				strLine = new StringBuffer();
				strLine.append(""); 
				logFile = new File(filename);
				fileStream = new FileInputStream(filename);
				dataIn = new DataInputStream(fileStream);
				reader = new BufferedReader(new InputStreamReader(dataIn));
				String line;
				while ((line = reader.readLine()) != null) {
					strLine.append(line).append("\n");
				}
			} catch (Throwable readErr) {
				Logger3.errorWithStack(
						"[RC] LogObserveScreen ", " reading issue ", readErr);
			} finally {
				try {
					if (dataIn != null)
						dataIn.close();
					if (reader != null)
						reader.close();
					if (fileStream != null)
						fileStream.close();
					if (logFile != null && logFile.exists())
						logFile.delete();
				} catch (Throwable closeErr) {
					Logger3.errorWithStack(
							"[RC] LogObserveScreen ",
							" unbelieveable exception ", closeErr);
				}
			}
		}
		return  strLine == null ? null : strLine.toString();

	}
	
	 /**
	  * Created during instance initialisation on the activity's main thread, so the no-argument
	  * Handler runs handleMessage there and may touch views.
	  */
	 Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	if (msg != null) {
			    	try {
				            switch (msg.what) {
				            case 0:
				            	TextView content = (TextView)findViewById(R.id.logText);
								// A null result, which comes from a null file name, leaves the
								// view unchanged.
								if(content!=null && msg.obj !=null){
									content.setText((String)msg.obj);
								}
				            	break;
				
				            default:
				                break;
				            }
			    	} catch (Throwable  err) {
			    		Logger3.errorWithStack("[RC] LogObserveScreen ", " handler ", err);
			    	}
		    	}
		    }
		};
		
		/**
		 * Declared as an inner class so run can call readFileContents and post through the
		 * enclosing activity's handler.
		 */
		class LogReaderTask implements Runnable {

			String content = null;
			public LogReaderTask(String sub) {
				if (sub != null) { content = sub;}
			}
			
			@Override
			public void run() {
				// A null path, whether from a missing logContent value or a null argument, makes
				// the task do nothing.
				if (content != null ) {
					try {
						String fileContent = readFileContents(content);
						Message m = handler.obtainMessage();
						if(m!=null){
							m.what = 0;
							m.obj = fileContent;
							m.sendToTarget();
						}
						 
					} catch (Throwable err) {Logger3.errorWithStack("[RC] LogObserveScreen "," thread ",err);}
				}
			}

		};
		

	  /**
     * Reports the hardware-back dismissal before the default back handling.
     */
    @Override
    public void onBackPressed() {
        registerListener(DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Removing all callbacks and messages keeps a late result from updating the destroyed
    	// screen, and the field is then cleared.
    	if(handler!=null){
        	try {
            	handler.removeCallbacksAndMessages(null);}
            catch (Throwable err) {
            	Logger3.errorWithStack("[RC] LogObserveScreen ", "hndlr removeCallbacksAndMessages",err);
            	
            }
        	handler=null;
        }
    }
}
