/*
 * Holds ordered column-name arrays for fax-out records; the trailing numbers on the later arrays
 * give each name's index in its array.
 */
package com.ixlevan.android.faxout;

public class FaxOutColumns {
    
    public static final String[] columns = new String[] { 
        "_id", 
        "ATT_ID", 
        "FILE_NAME", 
        "FILE_KIND",
        "FILE_SIZE", 
        "FILE_PATH", 
        "FILE_URI", 
        "FILE_LAST_MODIFIED",
        "PARENT_ATT_ID",
        "IS_LEFT",
        "CREATED",
        "FULL_NAME",
        "SOURCES"
    };
    
    /**
     * A subset of columns in another order, so indexes differ: FILE_KIND is 2 here but 3 in
     * columns, and FULL_NAME is 3 here but 11 there.
     */
    public static final String[] summaryColumns = new String[] { 
        "_id", 
        "ATT_ID", 
        "FILE_KIND",
        "FULL_NAME",
        "FILE_PATH", 
        "SOURCES"
    };

    // table keys
	public static final String[] outboxColumns = { "_id", //0
		"OUTBOX_ID", //1
		"SEND_STATUS", //2
		"CREATED", //3
		"COVER_PAGE_ID", //4
		"RESOLUTION", //5
		"QUEUE_SEQUENCE", //6
		"ERROR_CODE" //7
	};
	
	
	
	public static final String[] attachmentColumns = { "_id", //0
		"FK_ATT_ID", //1
		"FK_OUTBOX_ID", //2
		"ATT_SEQUENCE" //3
	};
	
	
	public static final String[] contactColumns = { "_id", //0
		"FK_OUTBOX_ID", //1
		"CONTACT_ID", //2
		"LOOKUP_KEY", //3
		"DISPLAY_NAME", //4
		"NUMBER", //5
		"PHONE_DATA_ID", //6
		"FIRST_NAME", //7
		"LAST_NAME", //8
		"BIND_HAS_CONTACT", //9
		"BIND_CONTACT_TYPE", //10
		"RCM_NUMBER_IS_VALID", //11
		"PHONE_NUMBER_COUNTRY" //12
	};
	
	
	
	/**
	 * Reuses outboxColumns names in another order: SEND_STATUS sits at 3 here but 2 there, and
	 * CREATED at 2 here but 3 there.
	 */
	public static final String[] outboxStatusColumns = { "_id", //0
			"OUTBOX_ID", //1
			"CREATED", //2
			"SEND_STATUS" //3
	};
}
