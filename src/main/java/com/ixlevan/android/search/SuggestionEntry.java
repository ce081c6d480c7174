/*
 * Holds one search suggestion as a string row laid out by COLUMN_NAMES, and orders suggestions.
 * The constructor fills the row and maps the numeric source type to a ContactType ordinal. setRank
 * later overwrites the first column, and compareTo orders by text, then source type, then
 * priority.
 */
package com.ixlevan.android.search;

import android.util.SparseIntArray;

import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.model.TextComparator;

public class SuggestionEntry implements Comparable
{


    /** columns of a suggestion row, in the order of the values array **/
    static final String[] COLUMN_NAMES = {
        "_id",
        "suggest_text_1",
        "suggest_intent_data",
        "label",
        "phone_id",
        "contact_id",
        "lookup_key",
        "contact_type"
    };
    
    /**
     * Rank goes into the _id column at position 0; position 1 holds the suggest_text_1 text that
     * is compared first.
     */
    static int RANK_INDEX = 0;
    static int TEXT_INDEX = 1;
    
    //ordering of priority values; priorities not listed sort last
    private static SparseIntArray PRIORITY_ORDER = new SparseIntArray();
    
    /**
     * Lower mapped values sort first; compareEntries gives unmapped priorities Integer.MAX_VALUE.
     */
    static
    {
        PRIORITY_ORDER.put(-2, -2);
        PRIORITY_ORDER.put(-1, -1);
        PRIORITY_ORDER.put(2, 1);
    }
    
    public SuggestionEntry(int sourceType, 
        String phoneNumber, 
        String instanceData, 
        int priority,
        String displayName,
        long phoneId)
    {
        super();
        this.sourceType = sourceType;
        this.priority = priority;
        String phoneIdString = String.valueOf(phoneId);
        Contact.ContactType contactType = Contact.ContactType.UNKNOW;
        // Source types 1, 2 and -1 map to DEVICE, CLOUD_PERSONAL and CLOUD_COMPANY; any other
        // value stays UNKNOW.
        switch(this.sourceType)
        {
        case 1:
            contactType = Contact.ContactType.DEVICE;
            break;
        case 2:
            contactType = Contact.ContactType.CLOUD_PERSONAL;
            break;
        case -1:
            contactType = Contact.ContactType.CLOUD_COMPANY;
            break;
        }
        // The phone id fills both phone_id and contact_id, lookup_key is empty and rank starts at
        // 0.
        String[] values = {
            "0", 
            phoneNumber, 
            instanceData, 
            displayName, 
            phoneIdString,
            phoneIdString,
            "",
            String.valueOf(contactType.ordinal())
        };
        this.values = values;
    }
    
    String[] getValues()
    {
        return values;
    }
    
    void setRank(int rank)
    {
        values[SuggestionEntry.RANK_INDEX] = String.valueOf(rank);
    }
    
    public int compareEntries(SuggestionEntry other)
    {
        //firstly, compare the text column
        int rv = TextComparator.compare(values[TEXT_INDEX], other.values[TEXT_INDEX], true);
        
        if(rv != 0)
            return rv;
        
        //if the text is equal, then compare the source type
        rv = this.sourceType - other.sourceType;
        
        if(rv == 0)
        {

            // Priority breaks ties only between entries of source type -1; other equal types
            // compare as 0.
            if(this.sourceType == -1
                    && priority != other.priority)
            {
                // Priority 2 maps to 1 and priority 5 to MAX_VALUE, so 2 sorts first; two unmapped
                // priorities such as 3 and 7 fall back to raw order, 3 first.
                int aOrder = PRIORITY_ORDER.get(priority, Integer.MAX_VALUE);
                int bOrder = PRIORITY_ORDER.get(other.priority, Integer.MAX_VALUE);
                if(aOrder == bOrder)
                {
                    rv = priority >= other.priority ? 1 : -1;
                }
                else
                {
                    rv = (aOrder >= bOrder) ? 1 : -1;
                }
                
            }
            else
            {
                rv = 0;
            }
        }
        else
        {
            // Higher source type sorts first: this 1 against other 2 gives rv -1, flipped to 1, so
            // the type 2 entry comes first.
            rv = rv < 0 ? 1 : -1;
        }
        
        return rv;
    }

    @Override
    public int compareTo(Object another)
    {
        // Passing anything but a SuggestionEntry throws ClassCastException.
        return compareEntries((SuggestionEntry)another);
    }
    
    private String[] values;
    private int priority;

    public int sourceType;
    

}
