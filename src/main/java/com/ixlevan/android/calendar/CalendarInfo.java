/*
 * Plain holder for one calendar's id, account, names, color and visibility.
 */
package com.ixlevan.android.calendar;

public class CalendarInfo {
  public long id;
  public String accountName;
  public String displayName;
  public String ownerAccount;
  public int color;

  public boolean visible = true;
}
