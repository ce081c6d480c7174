/*
 * Sends DTMF digits by wrapping each one in a DtmfActionCommand and passing it through the service
 * helper's createId, createIntent and runRequest sequence. The constructor fills the shared
 * DTMF_CODES map, which turns an ASCII key code into a tone index from 0 to 11. record and park
 * have empty bodies.
 */
package com.ixlevan.wtl.internal;

import android.content.Intent;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.service.command.DtmfActionCommand;

import java.util.HashMap;
import java.util.Map;

public class DtmfHelper {

	public static final int TIMEOUT = 160;
	public static int DTMF_PAYLOAD_TYPE = 101;

	static final String DTMF_RECORD = "*9";

	/**
	 * Static but filled by the instance constructor, so it stays empty until a DtmfHelper is
	 * built; later constructions overwrite the same twelve entries.
	 */
	public static final Map<Integer, Integer> DTMF_CODES = new HashMap<Integer, Integer>();

	 /**
	  * Captured when the class loads and read again in sendDtmf before each use.
	  */
	 private  static RcTelephonyServiceHelper serviceHelper = WtlInstance.getServiceHelper();
	
	DtmfHelper() {
		initDtmfCodes();
	}

	public void record() {
	}

	public void park() {
		
	}

    public void sendDtmf(String digit) 
    {	
    	// Read fresh because the value captured at class load may have been null.
    	serviceHelper = WtlInstance.getServiceHelper();
    	
    	 if(serviceHelper == null)
    	 {
    			Logger.w("DtmfHelper: Can not send DTMF because the serviceHelper is null.");
    	 }
    	 else
    	 {
    		// The same id goes to both createIntent and runRequest, which ties the request to its
    		// intent.
    		int id = serviceHelper.createId();
        	DtmfActionCommand parameters = new DtmfActionCommand(digit);
        	Intent intentAction = serviceHelper.createIntent(WtlInstance.getContext(), parameters, id);
        	serviceHelper.runRequest(id, intentAction);
    	 }
    
    }
    
	private void initDtmfCodes() {
		// Keys are ASCII codes: '0' is 0x30, so '5' (0x35) maps to 5, '*' maps to 10 and '#' maps
		// to 11.
		DTMF_CODES.put(0x30, 0);
		DTMF_CODES.put(0x31, 1);
		DTMF_CODES.put(0x32, 2);
		DTMF_CODES.put(0x33, 3);
		DTMF_CODES.put(0x34, 4);
		DTMF_CODES.put(0x35, 5);
		DTMF_CODES.put(0x36, 6);
		DTMF_CODES.put(0x37, 7);
		DTMF_CODES.put(0x38, 8);
		DTMF_CODES.put(0x39, 9);
		DTMF_CODES.put(0x2A, 10); // *
		DTMF_CODES.put(0x23, 11); // #
	}
}
