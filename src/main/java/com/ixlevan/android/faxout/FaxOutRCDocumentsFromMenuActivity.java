/*
 * Opens the inherited file chooser on its documents tab and closes itself when
 * ACTION_SEND_FAX_TO_FINISH is broadcast. The receiver is registered in onCreate and unregistered
 * in onDestroy, so it listens only while the activity exists.
 */
package com.ixlevan.android.faxout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class FaxOutRCDocumentsFromMenuActivity extends FaxOutChooseFilesActivity {
	
	private FinishReceiver finishReceiver;
    
    // ----------------------------------------------------------------------------
    // LifeCircle Methods
    // ---------------------------------------------------------------------------- 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
    	initView(true);
    	selectDocumentsTab();
    	
    	finishReceiver = new FinishReceiver();
    	IntentFilter filter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_SEND_FAX_TO_FINISH");
    	registerReceiver(finishReceiver, filter);
	}   

	public void onDestroy() {
		super.onDestroy();
		
		// The null check and reset keep unregistering to one call, since unregisterReceiver throws
		// for a receiver that is not registered.
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
		
	};
	
    // ----------------------------------------------------------------------------
    // Receiver
    // ---------------------------------------------------------------------------- 
    private class FinishReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // The action is checked again inside onReceive; only the finish action closes the
            // screen.
            if ("com.ixlevan.android.intent.action.ACTION_SEND_FAX_TO_FINISH".equals(action)) {
            	FaxOutRCDocumentsFromMenuActivity.this.finish();
            }
        }
    }	

}
