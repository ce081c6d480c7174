/*
 * Sends one queued outbox fax and records its result in the current mailbox's outbox table. run()
 * registers FaxSendReceiver, claims the outbox row by moving SEND_STATUS from 2 to 3, checks the
 * network, and reads the cover page, subject, recipients and attachments. It then logs a
 * statistics event and posts a send request through a REST session. Once the request is posted,
 * run() blocks on the inherited latch until the receiver hears the done broadcast for this outbox
 * id and stores the success flag and error code in the inherited flag and counter. Success sets
 * SEND_STATUS 7, and each failure path goes through markSendFailed.
 */
package com.ixlevan.android.faxout;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.messaging.RestRequestSendFax;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.WorkerBase;
import com.ixlevan.phoneparser.PhoneParser;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class FaxOutRunnable extends WorkerBase {

    // Receives the result of the send request and releases the waiting run()
    private class FaxSendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here, although the filter registered in run() already
            // limits delivery to this action.
            if (!TextUtils.isEmpty(intent.getAction()) && "com.ixlevan.android.intent.action.ACTION_SEND_FAX_DONE".equals(intent.getAction())) {
                if (SharedState.debugEnabled) {
                    Logger3.info("[RC]FaxOutRunnable", (new StringBuilder()).append("FaxOutRunnable, ").append(Thread.currentThread().getName()).append(", Receives broadcast... (").append(outboxId).append(")").toString());
                }
                // The inherited lock makes storing the flag and error code and releasing the latch
                // one step, so run() never wakes between the two writes.
                lock.lock();
                try
                {
                    String s = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_FAXOUT_OUTBOX_ID");
                    // Done broadcasts for other outbox ids are ignored, so several instances can
                    // wait at once and each wakes only on its own result.
                    if (!TextUtils.isEmpty(s) && outboxId.equals(s))
                    {
                        flag.getAndSet(intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false));
                        // A broadcast without an error code extra stores -99, and that value later
                        // goes to markSendFailed.
                        counter.getAndSet(intent.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", -99));
                        // Counting down only while the count is 1 makes a repeated broadcast for
                        // the same id harmless. A null latch means run() has not started yet, and
                        // the result is stored without releasing anything.
                        if (latch != null && latch.getCount() == 1L)
                            latch.countDown();
                    }
                }
                finally
                {
                    lock.unlock();
                }
                if (SharedState.debugEnabled)
                    Logger3.info("[RC]FaxOutRunnable", (new StringBuilder()).append("FaxOutRunnable, ").append(Thread.currentThread().getName()).append(", The broadcast is complete... (").append(outboxId).append(")").toString());
            }
        }

    }
    
	
	
    private FaxSendReceiver receiver;
    private String outboxId;
    private String entries;
    private boolean statusChanged;
    
    public FaxOutRunnable(String sOutboxId) {
        this(sOutboxId, "");
    }
    
    /**
     * entries is only reported as the "Entries" statistic, and the one-argument constructor passes
     * an empty string.
     */
    public FaxOutRunnable(String sOutboxId, String entr) {
    	entries = "";
    	statusChanged = false;
        outboxId = sOutboxId;
        receiver = new FaxSendReceiver();
        this.entries = entr;
    }
    
    /**
     * chged is reported as the "Status" statistic, "Change" when true and "Not change" otherwise.
     */
    public FaxOutRunnable(String sOutboxId, String entr, boolean chged) {
    	entries = "";
    	statusChanged = false;
        outboxId = sOutboxId;
        receiver = new FaxSendReceiver();
        this.entries = entr;
        this.statusChanged = chged;
    }


    @Override
    public void run() {
		if (SharedState.debugEnabled)
			Logger3.info("[RC]FaxOutRunnable", (new StringBuilder())
					.append("FaxOutRunnable, ")
					.append(Thread.currentThread().getName())
					.append(", self outbox id:")
					.append(outboxId)
					.toString());
		Cursor recipentCursor = null;
		Cursor attachmentCursor = null;
		Cursor outboxCursor = null;
		try {
			// A fresh latch is made for every run, before the receiver is registered, so a
			// broadcast can only release the current wait.
			latch = new CountDownLatch(1);
			long currentMailboxId = UserSettings.getInstance().getCurrentMailboxId();
			IntentFilter sendFaxDoneFilter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_SEND_FAX_DONE");
			// The overload that takes an export flag exists from API 33. There the receiver is
			// marked not exported, so other apps cannot deliver the done broadcast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				IxleVanApp.getAppContext().registerReceiver(receiver, sendFaxDoneFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				IxleVanApp.getAppContext().registerReceiver(receiver, sendFaxDoneFilter);
			}
			ContentValues claimValues = new ContentValues();
			claimValues.put("SEND_STATUS", 3);
			claimValues.put("IS_SEND_NOTIFICATION", 0);
			claimValues.put("READ_STATUS", 0);
			// The update matches only a row still at SEND_STATUS 2 with AVAILABILITY not 0. A
			// second run on the same outbox id then finds no such row and does nothing but clean
			// up. A zero-row result skips the whole send.
			if (IxleVanApp.getAppContext().getContentResolver().update(
					UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId),
					claimValues,
					"SEND_STATUS = ? AND OUTBOX_ID = ? AND AVAILABILITY <> ?",
					new String[] { String.valueOf(2),
							outboxId, String.valueOf(0) }) >= 1) {
				if (NetworkUtils.isAirplaneModeOn(IxleVanApp.getAppContext())) {
					Logger3.error("[RC]FaxOutRunnable", (new StringBuilder())
							.append("FaxOutRunnable, ")
							.append(Thread.currentThread().getName())
							.append(", the network is airplane mode")
							.toString());
					// Airplane mode fails with -2 and a missing network with -1, both before
					// anything is queried.
					markSendFailed(currentMailboxId, -2);
					return;
				}
				if (!NetworkUtils.isNetworkAvailable()) {
					Logger3.error("[RC]FaxOutRunnable", (new StringBuilder())
							.append("FaxOutRunnable, ")
							.append(Thread.currentThread().getName())
							.append(", the network isn't avaliable")
							.toString());
					markSendFailed(currentMailboxId, -1);
					return;
				}
				// The row is read back at SEND_STATUS 3, the state the claim just set. Without a
				// match, cover page 0 and an empty subject are used.
				outboxCursor = IxleVanApp.getAppContext().getContentResolver()
						.query(UriHelper.buildProviderUriForMailbox(
										"outbox", currentMailboxId),
										new String[] { "COVER_PAGE_ID","SUBJECT" },
										"SEND_STATUS = ? AND OUTBOX_ID = ? AND AVAILABILITY <> ?",
										new String[] { String.valueOf(3),
                                                outboxId,
												String.valueOf(0) }, null);
				int coverPageId = 0;
				String subject = "";
				if (outboxCursor != null && outboxCursor.moveToFirst())
				{
					coverPageId = outboxCursor.getInt(0);
					subject = outboxCursor.getString(1);
				}
				if (outboxCursor != null) {
					outboxCursor.close();
					outboxCursor = null;
				}
				recipentCursor = IxleVanApp.getAppContext()
						.getContentResolver()
						.query(UriHelper.buildProviderUri("outbox_to_phone"),
										new String[] { "NUMBER", "PHONE_NUMBER_COUNTRY"},
										"FK_OUTBOX_ID = ? ",
										new String[] { outboxId }, null);
				// On a fresh cursor moveToNext lands on the first row. With no recipient rows the
				// send fails with -101 below. Numbers that createParser cannot parse are dropped,
				// and PHONE_NUMBER_COUNTRY is queried but never read.
				if (recipentCursor != null && recipentCursor.moveToNext()) {
					ArrayList<PhoneParser> phoneList = new ArrayList<PhoneParser>();
					do {
						PhoneParser pp = PhoneParserProvider
										.createParser(recipentCursor
												.getString(0));
						if (pp != null)
							phoneList.add(pp);
					} while (recipentCursor.moveToNext());
					recipentCursor.close();
					recipentCursor = null;
					attachmentCursor = IxleVanApp
							.getAppContext()
							.getContentResolver()
							.query(UriHelper
											.buildMessageUriWithEncodedId(
													"query_attachment_by_outbox_id",
													outboxId),
											new String[] { "FILE_PATH","FILE_KIND","FULL_NAME","FILE_SIZE" },
											null, null, null);
					boolean isFileAttachmentEmpty = true;
					if (attachmentCursor != null
							&& attachmentCursor.getCount() > 0)
						isFileAttachmentEmpty = false;
					boolean isMultipleSendingAllowed = AccountResetter.isMultipleSendingAllowed(IxleVanApp.getAppContext());
					// With multiple sending allowed, -311 applies only when there is neither a
					// cover page nor an attachment. Otherwise any send without attachments fails,
					// even with a cover page.
					if (isMultipleSendingAllowed && CoverPageTable.isNoCoverPage(coverPageId)
							&& isFileAttachmentEmpty) {
						markSendFailed(currentMailboxId, -311);
						return;
					}
					if (!isMultipleSendingAllowed
							&& isFileAttachmentEmpty) {
						markSendFailed(currentMailboxId, -311);
						return;
					}
					ArrayList<FaxOutRecipient> recipentList = new ArrayList<FaxOutRecipient>();
					BigDecimal totalAttachmentSize = new BigDecimal(0);
                    // Each attachment row becomes one FaxOutRecipient: FILE_PATH goes to
                    // displayName, FILE_KIND to phoneId and FULL_NAME to phoneNumber. FILE_SIZE
                    // values are summed for the size bucket.
                    if (attachmentCursor.moveToFirst())
                    {
                        do
                        {
                        	FaxOutRecipient faxOutRecipient = new FaxOutRecipient();
                            faxOutRecipient.displayName = attachmentCursor.getString(0);
                            faxOutRecipient.phoneId = attachmentCursor.getInt(1);
                            faxOutRecipient.phoneNumber = attachmentCursor.getString(2);
                            recipentList.add(faxOutRecipient);
                            totalAttachmentSize = totalAttachmentSize.add(new BigDecimal(attachmentCursor.getLong(3)));
                        } while (attachmentCursor.moveToNext());
                        attachmentCursor.close();
                        attachmentCursor = null;
                    }
					// The statistics event is logged before the request is posted, so it is
					// recorded even when the send later fails.
					recordSendStats(phoneList, recipentList.size(), totalAttachmentSize, coverPageId);
					boolean success = false;
					if (SharedState.debugEnabled)
						Logger3.info("[RC]FaxOutRunnable", (new StringBuilder())
								.append("FaxOutRunnable, ")
								.append(Thread.currentThread().getName())
								.append(" , Start sending fax... (")
								.append(outboxId)
								.append(")")
								.toString());
					RestSession session = RestSession
							.createSessionAndAuth();
					// sendRequest only reports whether the request went out; the fax result
					// arrives later through the broadcast. A null session leaves success false and
					// ends in -202.
					if (session != null)
						success = session.sendRequest(new RestRequestSendFax(outboxId,
											phoneList
													.toArray(new PhoneParser[0]),
											recipentList.toArray(new FaxOutRecipient[0]), coverPageId, subject, "High"));
					try {
						System.gc();
					} catch (Exception ex) {
					}
					if (success) {
						// Block until the receiver reports the server's answer
						latch.await();
						if (SharedState.debugEnabled)
							Logger3.info(
									"[RC]FaxOutRunnable",
									(new StringBuilder())
											.append("FaxOutRunnable, ")
											.append(Thread.currentThread()
													.getName())
											.append(", Get response from server... (")
											.append(outboxId).append(")")
											.toString());
						// A failed result passes the broadcast's error code to markSendFailed; a
						// code of 0 there changes no row.
						if (!flag.get()) {
							if (SharedState.debugEnabled)
								Logger3.info(
										"[RC]FaxOutRunnable",
										(new StringBuilder())
												.append("FaxOutRunnable, ")
												.append(Thread.currentThread()
														.getName())
												.append(", The response's success == false; (")
												.append(outboxId)
												.append(")").toString());
							markSendFailed(currentMailboxId, counter.get());
						} else {
							// This update matches OUTBOX_ID alone, with no status condition.
							// Setting AVAILABILITY to 0 keeps the row out of later claims, which
							// require AVAILABILITY <> 0.
							ContentValues successValues = new ContentValues();
							successValues.put("SEND_STATUS", 7);
							successValues.put("AVAILABILITY", 0);
							successValues.put("READ_STATUS", 1);
							int rowsCount = IxleVanApp
									.getAppContext()
									.getContentResolver()
									.update(UriHelper
													.buildProviderUriForMailbox(
															"outbox",
															currentMailboxId),
											successValues,
											"OUTBOX_ID = ?",
											new String[] { outboxId });
							if (SharedState.debugEnabled) {
								Logger3.info(
										"[RC]FaxOutRunnable",
										(new StringBuilder())
												.append("outbox id: ")
												.append(outboxId)
												.append("; ")
												.append("send faxes successfully, update row(s) in a content URI: ")
												.append(rowsCount).toString());
							}
							IxleVanApp.getAppContext().getContentResolver().notifyChange(
											UriHelper.buildProviderUriForMailbox(
															"outbox", currentMailboxId),
											null);
							return;
						}
						return;
					}
					markSendFailed(currentMailboxId, -202);
					return;
				}
				markSendFailed(currentMailboxId, -101);
				return;
			}
		} catch (Exception ex) {
			Logger3.error(
					"[RC]FaxOutRunnable",
					ex.getMessage());
			try {
				markSendFailed(UserSettings.getInstance().getCurrentMailboxId(), -202);
			} finally {
				try {
					if (recipentCursor != null && !recipentCursor.isClosed())
						recipentCursor.close();
					if (attachmentCursor != null
							&& !attachmentCursor.isClosed())
						attachmentCursor.close();
					if (outboxCursor != null && !outboxCursor.isClosed())
						outboxCursor.close();
				} catch (Exception exception) {
					Logger3.error(
							"[RC]FaxOutRunnable",
							exception.getMessage());
				}
				// receiver is set to null after unregistering so the outer finally does not
				// unregister it a second time.
				if (receiver != null) {
					IxleVanApp.getAppContext().unregisterReceiver(receiver);
					receiver = null;
				}
			}
			return;
		} finally {
			try {
				if (recipentCursor != null && !recipentCursor.isClosed())
					recipentCursor.close();
				if (attachmentCursor != null && !attachmentCursor.isClosed())
					attachmentCursor.close();
				if (outboxCursor != null && !outboxCursor.isClosed())
					outboxCursor.close();
			} catch (Exception ex) {
				Logger3.error(
						"[RC]FaxOutRunnable",
						ex.getMessage());
			}
			if (receiver != null) {
				IxleVanApp.getAppContext().unregisterReceiver(receiver);
				receiver = null;
			}
		}
    }
    
    private void recordSendStats(ArrayList<PhoneParser> phoneList, int size, BigDecimal totalAttachmentSize, int coverPageId) {
    	HashMap<String, String> eventParams = new HashMap<String, String>();
    	// The summed FILE_SIZE is divided by 1024 before bucketing. For example, 3,145,728 gives
    	// 3072.0, which falls in "1 ~ 5Mb".
    	float file_size = (float)(totalAttachmentSize.longValue())/1024f;
    	DecimalFormat df = new DecimalFormat("0.00");
    	eventParams.put("Entries", entries);
    	eventParams.put("Recipients Count", String.valueOf(phoneList.size()));
    	eventParams.put("Document Count", String.valueOf(size));
    	eventParams.put("App Language", LocaleManager.getInstance().getCurrentLanguage().getName(IxleVanApp.getAppContext()));
    	eventParams.put("Document Size Bucket", documentSizeBucket(file_size));
    	// The cover page id is reported by the name the loader returns for it, not as a number.
    	eventParams.put("Cover Page", CoverPageLoader.load(IxleVanApp.getAppContext()).getNameByPageId(IxleVanApp.getAppContext(), coverPageId));
    	eventParams.put("Status", this.statusChanged == true ? "Change" : "Not change");
    	FlurryEvents.logEvent("Send Fax", eventParams);
    }
    
    // Size is in kilobytes
    private String documentSizeBucket(float sz) {
    	// Each upper bound is inclusive: exactly 1024.0 gives "0 ~ 1Mb", and 1024.01 gives "1 ~
    	// 5Mb". Anything above 20480 gives "> 20Mb".
    	if (sz <= 1024) return "0 ~ 1Mb";
    	if ( sz > 1024 && sz <= 1024*5 ) return "1 ~ 5Mb";
    	if ( sz > 1024*5 && sz <= 1024*10 ) return "5 ~ 10Mb";
    	if ( sz > 1024*10 && sz <= 1024*15 ) return "10 ~ 15Mb";
    	if ( sz > 1024*15 && sz <= 1024*20 ) return "15 ~ 20Mb";
    	return "> 20Mb";
    }
	
    /**
     * An error code of 0 is only logged; any other code sets SEND_STATUS 4 with that code,
     * notifies observers of the outbox URI and posts a failure notification.
     */
    private void markSendFailed(long mailboxId, int errorCode) {
    	Logger3.info("[RC]FaxOutRunnable", "updateSendStatusFailed(), Error Code : " + errorCode);
        if (errorCode != 0) {
        	ContentValues cv = new ContentValues();
        	cv.put("SEND_STATUS", Integer.valueOf(4));
        	cv.put("ERROR_CODE", Integer.valueOf(errorCode));
        	cv.put("READ_STATUS", Integer.valueOf(0));
        	// Only a row still at SEND_STATUS 3 is changed, so a row that has left that status
        	// keeps its state. The observer notification and the failure notification still run
        	// even when no row matched.
        	int rowCount = IxleVanApp.getAppContext().getContentResolver().update(UriHelper.buildProviderUriForMailbox("outbox", mailboxId), cv, "SEND_STATUS = ? AND OUTBOX_ID = ? ", new String[] { 
                    String.valueOf(3), outboxId });
        	Logger3.info("[RC]FaxOutRunnable", (new StringBuilder()).append("updateSendStatusFailed(), Update row(s) in a content URI: ").append(rowCount).toString());
        	IxleVanApp.getAppContext().getContentResolver().notifyChange(UriHelper.buildProviderUriForMailbox("outbox", mailboxId), null);
        	FaxOutUtils.sendFaxFailedNotification();
        } 
    }
}
