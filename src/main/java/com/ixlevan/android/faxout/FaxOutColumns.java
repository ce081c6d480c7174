package com.ixlevan.android.faxout;

/**
 * summaryColumns is a subset of columns in a different order, so a column's index differs between
 * the two.
 */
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
    
    public static final String[] summaryColumns = new String[] { 
        "_id", 
        "ATT_ID", 
        "FILE_KIND",
        "FULL_NAME",
        "FILE_PATH", 
        "SOURCES"
    };
}
