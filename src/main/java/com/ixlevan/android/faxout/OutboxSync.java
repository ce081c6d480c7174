/*
 * Re-binds fax outbox recipients to contacts. syncOutbox walks every outbox row and hands each
 * recipient number to syncOutboxByNumber. That method reads the matching outbox-to-phone rows,
 * rebuilds each stored binding with readOutboxRow, finds the current best match with
 * ContactMatcher and writes any difference back through writeOutboxBind. syncOutboxRow runs the
 * same check for one outbox-to-phone row chosen by id. BIND_CONTACT_TYPE round-trips between the
 * two helpers as a ContactType ordinal.
 */
package com.ixlevan.android.faxout;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;

public class OutboxSync
{
	/**
	 * Lists columns in the positional layout readOutboxRow reads: index 2 is CONTACT_ID, 3
	 * LOOKUP_KEY, 4 DISPLAY_NAME, 5 NUMBER, 6 PHONE_DATA_ID, 9 BIND_HAS_CONTACT and 10
	 * BIND_CONTACT_TYPE.
	 */
	public static final String[] OUTBOX_PROJECTION =
		new String[] { "_id",
			   "FK_OUTBOX_ID",
			   "CONTACT_ID",
			   "LOOKUP_KEY",
			   "DISPLAY_NAME",
			   "NUMBER",
			   "PHONE_DATA_ID",
			   "FIRST_NAME",
			   "LAST_NAME",
			   "BIND_HAS_CONTACT",
			   "BIND_CONTACT_TYPE" };
	
	public static void syncOutboxByNumber(Context ctx, String number)
	{
		Cursor c = null;
		// Any throwable, even from a single row, ends the loop for this number; it is logged and
		// the finally block still closes the cursor.
		try
		{
			c = FaxOutDAO.getOutboxToPhoneCursor(ctx, number);
			if(c != null && c.moveToFirst())
			{
				do
				{
					// Column 0 is the outbox-to-phone row id, later used as the update target.
					long outboxId = c.getLong(0);
					MatchedContact clientContact = readOutboxRow(ctx, c);
					// Only the first match is used; with none, a synthetic unbound contact
					// carrying just the parsed number gives the comparison a target.
					ContactMatchData.MatchResult result = ContactMatcher.matchContact(ctx, clientContact.number);
					MatchedContact serverContact = null;
					if(result.contacts != null && !result.contacts.isEmpty())
					{
						serverContact = result.contacts.get(0);
					}
					else
					{
						serverContact = new MatchedContact();
						serverContact.hasContact = false;
						serverContact.parsedNumber = PhoneParserProvider.parse(clientContact.number);
						serverContact.validNumber = serverContact.parsedNumber != null && !serverContact.parsedNumber.isEmpty();
					}
					
					//compare the serverContact and clientContact
					if(clientContact.isSameBinding(serverContact))
					{
						//binding unchanged: only rewrite when the display name should become the canonical number
						if(serverContact.hasContact || serverContact.parsedNumber.getLocalCanonical().equals(serverContact.displayName))
						{
							continue;
						}
						else
						{
							serverContact.displayName = serverContact.parsedNumber.getLocalCanonical();
						}
					}
					// Reached when the binding changed, or when it is unchanged but unbound and
					// the display name must become the canonical number.
					writeOutboxBind(ctx, outboxId, serverContact);
					
				}
				while(c.moveToNext());
			}
		}
		catch (Throwable t)
		{
			Logger3.error("[RC]OutboxSync", " get faxout to phone cursor error: " + t.toString());
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
		}
		
	}
	
	public static void syncOutboxRow(Context ctx, long outboxId)
	{
		Uri uri = UriHelper.buildProviderUriForMailboxWithId(
				"outbox_to_phone", -1, outboxId);
		Cursor c = null;
		try
		{
			// readOutboxRow reads columns by position, so this projection must follow the same
			// layout as OUTBOX_PROJECTION.
			c = ctx.getContentResolver().query(uri, FaxOutColumns.contactColumns, null, null, null);
			if(c != null && c.moveToFirst())
			{
				long id = c.getLong(0);
				MatchedContact clientContact = readOutboxRow(ctx, c);
				ContactMatchData.MatchResult result = ContactMatcher.matchContact(ctx, clientContact.number);
				MatchedContact serverContact = null;
				if(result.contacts != null && !result.contacts.isEmpty())
				{
					serverContact = result.contacts.get(0);
				}
				else
				{
					serverContact = new MatchedContact();
					serverContact.hasContact = false;
					serverContact.parsedNumber = PhoneParserProvider.parse(clientContact.number);
					serverContact.validNumber = serverContact.parsedNumber != null && !serverContact.parsedNumber.isEmpty();
				}
				
				//binding unchanged: nothing to write
				if(clientContact.isSameBinding(serverContact))
				{
					// Unlike syncOutboxByNumber, an unchanged binding is never rewritten here,
					// even when the display name differs from the canonical number.
					return;
				}
				
				writeOutboxBind(ctx, id, serverContact);
			}
			
		}
		catch (Throwable t)
		{
			Logger3.error("[RC]OutboxSync", " get faxout to phone cursor error: " + t.toString());
		}
		finally
		{
			if(c != null && !c.isClosed())
			 c.close();
		}

		
		
	}
	
	/**
	 * Returns true only when the outbox had rows and the loop finished uncancelled; an empty
	 * outbox, a cancellation or a failure opening the cursor gives false.
	 */
	public static boolean syncOutbox(LocalSyncService.SyncJob control)
	{
		Logger3.warn("[RC]OutboxSync", "sync(LocalSyncControl)");
		Cursor c = null;
		try
		{
			c = FaxOutDAO.getOutboxCursor(control.getContext());
			if(c != null && c.moveToFirst())
			{
				do
				{
					try
					{
						// Cancellation is checked before each row; returning here still closes the
						// cursor in the finally block.
						if (control.isCancelled()) 
							return false;
						
						// Column 1 of the outbox cursor is taken as the recipient number.
						String number = c.getString(1);
						syncOutboxByNumber(control.getContext(), number);
						
					}
					catch (Throwable t)
					{
						// A failure on one number is logged and the loop moves on to the next row.
						Logger3.errorWithStack("[RC]OutboxSync", "sync (read): ", t);
						
					}
					
				}
				while(c.moveToNext());
				return true;
			}
		}
		catch (Throwable t)
		{
			Logger3.errorWithStack("[RC]OutboxSync", "sync: ", t);
			return false;
			
		}
		finally
		{
			if(c != null)
				c.close();
		}
		
		//no outbox rows to sync
		return false;
		
	}
	
	/**
	 * Rebuilds the stored binding of the current row without moving the cursor; bind fields are
	 * filled only when BIND_HAS_CONTACT is positive, so others keep MatchedContact defaults.
	 */
	private static MatchedContact readOutboxRow(Context ctx, Cursor cursor)
	{
		
		MatchedContact clientContact = new MatchedContact();
		clientContact.number = cursor.getString(5);
		clientContact.displayName = cursor.getString(4);
		clientContact.parsedNumber = PhoneParserProvider.parse(clientContact.number);
		clientContact.validNumber = !clientContact.parsedNumber.isEmpty();
		clientContact.hasContact = cursor.getInt(9) > 0;
		
		if(clientContact.hasContact)
		{
			// BIND_CONTACT_TYPE must be a valid ContactType ordinal, as writeOutboxBind stores it;
			// any other value makes the values() lookup throw.
			clientContact.contactId = cursor.getLong(2);
			clientContact.phoneDataId = cursor.getLong(6);
			// The bound number is taken to be the row's own number.
			clientContact.bindNumber = clientContact.number;
			clientContact.lookupKey = cursor.getString(3);
			//BIND_CONTACT_TYPE
			clientContact.sourceType = Contact.ContactType.values()[cursor.getInt(10)];
		}
		
		return clientContact;
	}
	
	/**
	 * Writes the match back to the outbox-to-phone row for outboxId; any throwable is logged and
	 * the update is dropped.
	 */
	private static void writeOutboxBind(Context ctx, long outboxId, MatchedContact serverContact)
	{
		try
		{
			Uri uri = UriHelper.buildProviderUriForMailboxWithId(
					"outbox_to_phone", -1, outboxId);
			// Name fallback: full name for a bound contact, else the display name; if empty, the
			// local canonical form of a valid number, else the raw number, so an unbound valid
			// number with no name stores its canonical form.
			String displayName = serverContact.hasContact ? serverContact.fullName : serverContact.displayName;
			if(TextUtils.isEmpty(displayName))
			{
				if(serverContact.validNumber)
				{
					displayName =  serverContact.parsedNumber.getLocalCanonical();
				}
				else
				{
					displayName = serverContact.number;
				}
			}

			ContentValues cv = new ContentValues();
			cv.put("BIND_HAS_CONTACT", serverContact.hasContact);
			// Stored as an ordinal so readOutboxRow can index ContactType.values() with it.
			cv.put("BIND_CONTACT_TYPE", serverContact.sourceType.ordinal());
			cv.put("PHONE_DATA_ID", serverContact.phoneDataId);
			cv.put("LOOKUP_KEY", serverContact.lookupKey);
			cv.put("CONTACT_ID", serverContact.contactId);
			cv.put("DISPLAY_NAME", displayName);
			ctx.getContentResolver().update(uri, cv, null, null);
			
		}
		catch (Throwable t)
		{
			Logger3.errorWithStack("[RC]OutboxSync", "updateOutBoxBind error: ", t);
		}
	}
	

}
