/*
 * Mutable holder for a fax recipient's contact ids, number and name.
 */
package com.ixlevan.android.faxout;

public class FaxOutContact {
    public long contactId;
    public String lookupKey;
    public long phoneId;
    public String number;
    public String name;
}
