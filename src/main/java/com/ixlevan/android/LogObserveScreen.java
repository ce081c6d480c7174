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
		} catch (Throwable vx) {Logger3.errorWithStack("[RC] LogObserveScreen "," onCreate ",vx);}
		
		
	}

	String readFileContents(String filename) {

		StringBuffer strLine = null;
		if (filename != null) {
			File co1 = null;
			FileInputStream fstream1 = null;
			BufferedReader br1 = null;
			DataInputStream in1 = null;
			try {
				strLine = new StringBuffer();
				strLine.append(""); 
				co1 = new File(filename);
				fstream1 = new FileInputStream(filename);
				in1 = new DataInputStream(fstream1);
				br1 = new BufferedReader(new InputStreamReader(in1));
				String unit1;
				while ((unit1 = br1.readLine()) != null) {
					strLine.append(unit1).append("\n");
				}
			} catch (Throwable u91x) {
				Logger3.errorWithStack(
						"[RC] LogObserveScreen ", " reading issue ", u91x);
			} finally {
				try {
					if (in1 != null)
						in1.close();
					if (br1 != null)
						br1.close();
					if (fstream1 != null)
						fstream1.close();
					if (co1 != null && co1.exists())
						co1.delete();
				} catch (Throwable u92x) {
					Logger3.errorWithStack(
							"[RC] LogObserveScreen ",
							" unbelieveable exception ", u92x);
				}
			}
		}
		return  strLine == null ? null : strLine.toString();

	}
	
	 Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	if (msg != null) {
			    	try {
				            switch (msg.what) {
				            case 0:
				            	TextView content = (TextView)findViewById(R.id.logText);
								if(content!=null && msg.obj !=null){
									content.setText((String)msg.obj);
								}
				            	break;
				
				            default:
				                break;
				            }
			    	} catch (Throwable  vxm) {
			    		Logger3.errorWithStack("[RC] LogObserveScreen ", " handler ", vxm);
			    	}
		    	}
		    }
		};
		
		class LogReaderTask implements Runnable {

			String content = null;
			public LogReaderTask(String sub) {
				if (sub != null) { content = sub;}
			}
			
			@Override
			public void run() {
				if (content != null ) {
					try {
						String fileContent = readFileContents(content);
						Message m = handler.obtainMessage();
						if(m!=null){
							m.what = 0;
							m.obj = fileContent;
							m.sendToTarget();
						}
						 
					} catch (Throwable vx4x) {Logger3.errorWithStack("[RC] LogObserveScreen "," thread ",vx4x);}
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
