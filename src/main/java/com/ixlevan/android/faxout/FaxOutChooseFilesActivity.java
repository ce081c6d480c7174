/*
 * Shows fax documents, drafts and outbox items, or, in select mode, a single document list where a
 * tap hands the chosen file path back to the caller. Three cursor-backed lists are swapped by an
 * int mode made of ViewMode ordinals, driven by a filter bar whose tabs are numbered 1
 * (documents), 2 (drafts) and 3 (outbox). Refresh methods requery the DAO and swap cursors;
 * content observers, deletions and tab changes call them. Outbox deletions run on one background
 * thread and report back through DeleteHandler on the main thread, while retries rewrite the
 * outbox row and queue a send task. A bound sync service is asked to sync the outbox on connect,
 * on resume and when extensions change, and the last tab survives in shared preferences.
 */
package com.ixlevan.android.faxout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.SyncStatus;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.accessibility.ListAccessibility;
import com.ixlevan.android.utils.ui.widget.DocumentsFilterBar;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.NameTextView;
import com.ixlevan.android.utils.ui.widget.OpenModeAppListDialog;
import com.ixlevan.android.utils.ui.widget.RCMListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the filter bar callback, so the bar calls onDocumentsSelected, onDraftsSelected and
 * onOutboxSelected when the user taps a tab.
 */
public class FaxOutChooseFilesActivity extends SwipeBackActivity implements DocumentsFilterBar.DocumentsFilterCallback {

	private static final String TAG = "[RC]FaxOutChooseFilesActivity";

	/**
	 * The mode field stores these ordinals as ints: NONE 0, RC_DOCUMENT 1, RC_DOCUMENT_EDIT 2,
	 * DRAFT 3, DRAFT_EDIT 4, OUTBOX 5. Filter tab numbers follow a separate scheme, so tab 3 is
	 * the outbox while ordinal 3 is DRAFT.
	 */
	protected enum ViewMode {
		NONE, RC_DOCUMENT, RC_DOCUMENT_EDIT, DRAFT, DRAFT_EDIT, OUTBOX
	}

	protected DocumentsFilterBar filterBar;
	protected Button deleteButton;
	protected TextView leftButton;
	protected TextView rightButton;
	protected TextView rightSecondButton;
	protected View deleteMenuLayout;
	/**
	 * Starts on the documents list; select mode changes it to NONE in onCreate.
	 */
	protected int mode = ViewMode.RC_DOCUMENT.ordinal();

	protected RCMListView documentsListView;
	protected RCMListView draftsListView;
	protected RCMListView outboxListView;

	/**
	 * Each refresh replaces these cursors and passes them to the adapters, whose changeCursor
	 * closes the previous cursor; onDestroy closes whatever is left.
	 */
	protected Cursor documentsCursor;
	protected Cursor draftsCursor;
	protected Cursor outboxCursor;

	protected DocumentsAdapter documentsAdapter;
	protected View documentHeaderView;
	protected DocumentsAdapter draftsAdapter;
	protected OutboxAdapter outboxAdapter;

	/**
	 * Observers are only created outside select mode, so they stay null there.
	 */
	private AttachmentObserver attachmentObserver;
	private DraftObserver draftObserver;
	private OutboxObserver outboxObserver;

	protected ListView documentsEditListView;
	protected ListView draftsEditListView;
	protected TextView emptyView;

	private TabSwitchReceiver tabReceiver;
	private OpenModeAppListDialog openModeDialog;

	protected AlertDialog progressDialog;
	/**
	 * Null until the service connects and again after it disconnects, so every use checks it
	 * first.
	 */
	private LocalSyncService.LocalSyncBinder syncBinder;
	private boolean selectMode;
	private boolean showFilterBar;
	private View documentHeaderBanner;
	/**
	 * One worker thread runs outbox deletions one at a time, in submission order, off the main
	 * thread.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Carries the result of a background outbox delete back to the thread that created it. The
	 * weak reference means a pending message does not keep a finished activity alive, and a
	 * collected activity makes the message a no-op.
	 */
	private static class DeleteHandler extends Handler {
		private final WeakReference<FaxOutChooseFilesActivity> activityRef;

		public DeleteHandler(FaxOutChooseFilesActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FaxOutChooseFilesActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// -100 is posted when the delete succeeded and carries the list position in arg1; -200
			// is posted when it failed and restores the row from delete mode.
			if (msg.what == -100) {
				activity.dismissProgressDialog(1);
				if (activity.outboxListView != null) {
					activity.outboxListView.removeItem(msg.arg1);
				}
				activity.refreshOutbox();
			} else if (msg.what == -200) {
				activity.dismissProgressDialog(1);
				if (activity.outboxListView != null) {
					activity.outboxListView.resetDeleteMode(true);
				}
				FaxOutDialogs.showDeleteFailed(activity);
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * When the service connects it stores the binder and immediately syncs the outbox of the
	 * current mailbox; later syncs from onResume and ExtensionObserver need syncBinder non-null.
	 */
	private ServiceConnection syncConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			syncBinder = (LocalSyncService.LocalSyncBinder) binder;
			try {
				UserSettings settings = UserSettings.getInstanceFor(syncBinder.getService());
				// Any error from the service or settings is logged, so a failed first sync does
				// not crash the connection callback.
				syncBinder.syncOutbox(settings.getCurrentMailboxId());
			} catch (Throwable t) {
				ReleaseLogger.errorWithException(TAG, "onServiceConnected() call sync failed: ", t);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			syncBinder = null;
			Logger2.debug(TAG, "Sync service disconnected.");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A true extra opens the screen as a picker with no filter bar, no sync binding and no
		// observers.
		selectMode = intent.getBooleanExtra("SELECT_DOCUMENT_FROM_FAX_OUT", false);

		documentHeaderBanner = new RCMBanner(this);
		// Select mode builds the view at once with no filter bar and sets mode to NONE, which
		// switchToMode treats as documents only.
		if (selectMode) {
			setContentView(R.layout.fax_out_select_documents_layout);
			initView(false);
			mode = ViewMode.NONE.ordinal();
		} else {
			setContentView(R.layout.fax_out_documents_layout);

			// Binding goes through the application context, and onDestroy unbinds through the same
			// context, as the platform requires for the same connection.
			getApplicationContext().bindService(new Intent(this, LocalSyncService.class), syncConnection, Context.BIND_AUTO_CREATE);

			Handler handler;
            // One Handler created here on the main thread is shared by all observers, so their
            // onChange runs on the main thread and may touch views.
            outboxObserver = new OutboxObserver(handler = new Handler());
            final long currentMailboxId = UserSettings.getInstance().getCurrentMailboxId();
            // The mailbox URIs are watched without descendants, while the message and provider
            // URIs below include descendants.
            getContentResolver().registerContentObserver(UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId),false, outboxObserver);
            getContentResolver().registerContentObserver(UriHelper.buildMessageUri("delete_outbox_by_outbox_id"), true, outboxObserver);
            getContentResolver().registerContentObserver(UriHelper.buildMessageUri("save_outbox_att_tophone"), true, outboxObserver);
            getContentResolver().registerContentObserver(UriHelper.buildProviderUri("outbox_to_phone"), true, outboxObserver);

            attachmentObserver = new AttachmentObserver(handler);
            getContentResolver().registerContentObserver(UriHelper.buildProviderUriForMailbox("attachment", currentMailboxId), false, attachmentObserver);
            getContentResolver().registerContentObserver(UriHelper.buildMessageUri("delete_attachment_by_att_id"), true,attachmentObserver);

            // Registered on the same outbox URIs as outboxObserver, so one outbox change refreshes
            // both the drafts and outbox lists.
            draftObserver = new DraftObserver(handler);
            getContentResolver().registerContentObserver(UriHelper.buildMessageUri("delete_outbox_by_outbox_id"), true,draftObserver);
            getContentResolver().registerContentObserver(UriHelper.buildMessageUri("save_outbox_att_tophone"), true,draftObserver);
            getContentResolver().registerContentObserver(UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId), false,draftObserver);

            // The field is declared further down, next to onActivityResult.
            extensionObserver = new ExtensionObserver(handler);
            getContentResolver().registerContentObserver(UriHelper.buildProviderUriForMailbox("extensions", currentMailboxId), true,extensionObserver);

            // Lets other screens switch this screen's tab by broadcasting a tab number.
            tabReceiver = new TabSwitchReceiver();
            registerReceiver(tabReceiver, new IntentFilter("com.ixlevan.android.messages.ACTION_SWITCH_DOCUMENTS_TAB"));

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from the PDF preview started in viewDocument. Result -100 asks for
		// deletion, and "position" already holds the adapter index (list position minus 2), so it
		// is passed to getItem unchanged.
		if (requestCode == 1) {
			if (resultCode == -100) {
					int mPosition = data.getIntExtra("position", -1);
					if (mPosition != -1) {
						final Cursor cursor = (Cursor) documentsAdapter.getItem(mPosition);
						final FaxOutDocumentInfo item = FaxOutUtils.toDocumentItem(cursor);
						deleteDocument(item.filePath, item.mimeType);
					}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private ExtensionObserver extensionObserver;

	private class TabSwitchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.hasExtra("DOCUMENTS_TAB")) {
				// A missing or unreadable value falls back to 3, the outbox tab.
				int newIndex = intent.getIntExtra("DOCUMENTS_TAB", 3);
				if (currentTab() != newIndex) {
                    // Any visible progress dialog is closed before the list behind it changes.
                    if (progressDialog != null && progressDialog.isShowing()) {
                    	progressDialog.dismiss();
                    	progressDialog = null;
					}
                    if (filterBar != null && currentTab() != newIndex) { // tab changed
                        // Tab numbers 1, 2 and 3 select documents, drafts and outbox; any other
                        // value falls back to documents.
                        switch (newIndex) {
                            case 1:
                                onDocumentsSelected();
                                break;
                            case 2:
                                onDraftsSelected();
                                break;
                            case 3:
                                onOutboxSelected();
                                break;
                            default:
                            	onDocumentsSelected();
                                break;
                        }
                        // The change came from outside the bar, so the bar's checked and active
                        // state are set to match the list just shown.
                        filterBar.setFiltered(newIndex);
                        filterBar.setActiveFilter(newIndex);
                    }
				}
			}
		}
	}

	/**
	 * The position comes from the list's remove listener and is used as an adapter index; a null
	 * cursor or an item that cannot be parsed deletes nothing.
	 */
	private void deleteDocumentAt(final int position) {
		final Cursor cursor = (Cursor) documentsAdapter.getItem(position);
		if (cursor != null) {
			final FaxOutDocumentInfo item = FaxOutUtils.toDocumentItem(cursor);
			if (item != null) {
				deleteDocument(item.filePath, item.mimeType);
			}
		}
	}

	private void deleteDraftAt(final int position) {
		Cursor cursor = (Cursor) draftsAdapter.getItem(position);
		// Column 1 of the draft cursor holds the outbox id, the key that deleteDraft removes.
		String outboxId = cursor.getString(1);
		if (!TextUtils.isEmpty(outboxId)) {
			deleteDraft(outboxId);
		} else {
			Logger2.error(TAG, "Start to fax out main activity failed, because outboxId is null or empty.");
		}
	}

	/**
	 * Builds the lists, headers and adapters; showFilter is true only for the full screen with
	 * drafts and outbox.
	 */
	protected void initView(final boolean showFilter) {

		Logger3.warn(TAG, "initView(boolean)");

		final HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
		headerView.setTitleLayoutOnClickListener(null);

		// With TalkBack on, focus moves to the back button one second later so it is announced
		// first.
		if (DeviceUtils.isTalkBackEnabled()) {
			final View btnLeft = headerView.findViewById(R.id.btnTopLeftImage);
			btnLeft.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The runnable runs a second later, so the activity may already be destroyed
					// by then.
					if (!isDestroyed() && btnLeft != null) {
						btnLeft.requestFocus();
						btnLeft.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					}
				}
			}, 1000L);
		}

		showFilterBar = showFilter;

		emptyView = (TextView) findViewById(R.id.faxout_no_content_view);

		documentsListView = (RCMListView) findViewById(R.id.fax_out_files_listview);
		ListAccessibility.attachAccessibility(documentsListView);
		// Swipe removal is disabled when picking a file.
		if (selectMode) {
			documentsListView.setRemoveable(false);
		} else {
			documentsListView.setRemoveable(true);
		}
		documentsListView.setRemoveListener(new RCMListView.RemoveListener() {
			@Override
			public void onRemove(int position) {
				deleteDocumentAt(position);
			}
		});

		LayoutInflater inflater = LayoutInflater.from(FaxOutChooseFilesActivity.this);
		// The importing header is inflated with no parent and its inner layout is hidden below
		// until something shows it.
		final View importingView = inflater.inflate(R.layout.importing_header_layout, null);
		documentHeaderView = importingView.findViewById(R.id.document_header_layout);

		// Two headers sit above the documents, so the first document is at list position 2 and
		// adapter index = position - 2. In select mode setTopButtons removes the banner, leaving
		// one header.
		documentsListView.addHeaderView(documentHeaderBanner, null, false);
		documentsListView.addHeaderView(importingView, null, false);
		AndroidVersion.applyListViewWorkaround(documentsListView, TAG);

		documentHeaderView.setVisibility(View.GONE);

		// Drafts, outbox, edit lists and delete menu exist only in full mode; in select mode they
		// stay null, which is why later code null-checks them or avoids them in mode NONE.
		if (showFilter) {
			filterBar = (DocumentsFilterBar) findViewById(R.id.documentsFilterControl);
			filterBar.setCountOutbox(FaxOutUtils.getOutBoxItemCount(this));
			filterBar.setVisibility(View.VISIBLE);
			filterBar.setDocumentsCallback(this);

			outboxListView = (RCMListView) findViewById(R.id.fax_out_outbox_listview);
			ListAccessibility.attachAccessibility(outboxListView);
			outboxListView.setVisibility(View.GONE);
			outboxListView.setRemoveable(true);
			// The outbox remove listener does nothing; outbox rows are deleted through the
			// delete-confirm listener below instead.
			outboxListView.setRemoveListener(new RCMListView.RemoveListener() {
				@Override
				public void onRemove(int position) {
				}
			});
			outboxListView.setDelConfirmListener(new RCMListView.DelConfirmListener() {
				@Override
				public void onDelConfirm(View deleteButton, final int position) {
					// Position is used directly as an adapter index, and column 1 of the outbox
					// cursor holds the outbox id.
					Cursor cursor = (Cursor) outboxAdapter.getItem(position);
					final String outboxId = cursor.getString(1);
					// The send status is re-read from the store at confirm time, so a row whose
					// state changed after it was drawn is judged by its current value.
					int status = FaxOutDAO.getSendStatus(FaxOutChooseFilesActivity.this, outboxId);
					FlurryEvents.logEventWithDefaults("Outbox Delete");

					// If the status cannot be read, deletion is refused and the row leaves delete
					// mode.
					if (status == FaxOutDAO.ResultCode.GET_SENDSTATUS_FAILED.getCode()) {
						FaxOutDialogs.showDeleteFailed(FaxOutChooseFilesActivity.this);
						outboxListView.resetDeleteMode(true);
						return;
					} else if (status == 3) {
						if (!NetworkUtils.isNetworkAvailable()) {
							FaxOutDialogs.showDeleteFailed(FaxOutChooseFilesActivity.this);
						} else {
							FaxOutDialogs.showDeleteSendingFailed(FaxOutChooseFilesActivity.this);
						}
						outboxListView.resetDeleteMode(true);
						return;
					}
					// Id 1 is the progress dialog built in onCreateDialog; DeleteHandler removes
					// it once the worker reports back.
					showDialog(1);
					final DeleteHandler handler = new DeleteHandler(FaxOutChooseFilesActivity.this);
					// The delete runs on the executor; its result is posted to the main-thread
					// handler after 500 ms, with the position on success so that exact row can be
					// removed.
					executor.execute(new Runnable() {
						@Override
						public void run() {
							if (! FaxOutDAO.deleteOutbox(FaxOutChooseFilesActivity.this,outboxId)) {
								Message msg = handler.obtainMessage(-200);
								handler.sendMessageDelayed(msg, 500);
							} else {
								Message msg = handler.obtainMessage(-100);
								msg.arg1 = position;
								handler.sendMessageDelayed(msg, 500);
							}
						}
					});
				}
			});

			// The drafts and outbox lists use only the banner header, so their rows start at
			// position 1.
			outboxListView.addHeaderView(documentHeaderBanner, null, false);
			AndroidVersion.applyListViewWorkaround(outboxListView, TAG);

			draftsListView = (RCMListView) findViewById(R.id.fax_out_drafts_listview);
			ListAccessibility.attachAccessibility(draftsListView);
			draftsListView.addHeaderView(documentHeaderBanner, null, false);
			draftsListView.setRemoveable(true);
			draftsListView.setRemoveListener(new RCMListView.RemoveListener() {
				@Override
				public void onRemove(final int position) {
					deleteDraftAt(position);
				}
			});
			draftsListView.setVisibility(View.GONE);
			AndroidVersion.applyListViewWorkaround(draftsListView, TAG);

			draftsEditListView = (ListView) findViewById(R.id.fax_out_drafts_edit_listview);
			draftsEditListView.setVisibility(View.GONE);
			AndroidVersion.applyListViewWorkaround(draftsEditListView, TAG);

			documentsEditListView = (ListView) findViewById(R.id.fax_out_files_edit_listview);
			documentsEditListView.setVisibility(View.GONE);
			AndroidVersion.applyListViewWorkaround(documentsEditListView, TAG);

			deleteMenuLayout = (View) findViewById(R.id.document_menu_layout_delete);
			deleteMenuLayout.setVisibility(View.GONE);
			deleteButton = (Button) findViewById(R.id.messages_delete_btn);

			g.a(draftsListView, draftItemClickListener);
			// The cursor field must be set before the adapter is built, because the
			// DocumentsAdapter constructor reads it; the same order holds for outbox and documents
			// below.
			draftsCursor = FaxOutDAO.getDraftCursor(this);
			draftsAdapter = new DocumentsAdapter(true);
			draftsListView.setAdapter(draftsAdapter);

			outboxCursor = FaxOutDAO.getOutboxCursor(FaxOutChooseFilesActivity.this);
			outboxAdapter = new OutboxAdapter();
			outboxListView.setAdapter(outboxAdapter);
		}

		g.a(documentsListView, documentItemClickListener);
		documentsListView.setVisibility(View.VISIBLE);
		setTopButtons(showFilter);
		documentsCursor = FaxOutDAO.getDocumentCursor(this);
		documentsAdapter = new DocumentsAdapter(false);
		documentsListView.setAdapter(documentsAdapter);

		// Holds the tab number (1 to 3) saved by onSaveInstanceState, not a ViewMode ordinal; -1
		// means nothing was saved. It is ignored when there is no filter bar.
		int state = getSharedPreferences("com.ixlevan.android.contacts.documents", 0).getInt("mode", -1);
		if (state != -1 && filterBar != null) {
			switch (state) {
				case 1:
					selectDocumentsTab();
					filterBar.setActiveFilter(1);
					break;
				case 2:
					selectDraftsTab();
					filterBar.setActiveFilter(2);
					break;
				case 3:
					selectOutboxTab();
					filterBar.setActiveFilter(3);
					break;
			}
		}
	}

	/**
	 * Documents are requeried before switchToMode so the empty-state check sees current data.
	 */
	protected void selectDocumentsTab() {
		resetListsDeleteMode(false);
		filterBar.setDocumentsChecked();
		mode = ViewMode.RC_DOCUMENT.ordinal();
		refreshDocuments();
		switchToMode(mode);
	}

	protected void selectDraftsTab() {
		resetListsDeleteMode(false);
		filterBar.setDraftsChecked();
		mode = ViewMode.DRAFT.ordinal();
		// Drafts are not requeried here; notifyDataSetChanged only rebinds the current cursor, and
		// the draft observer and onResume do the requery.
		switchToMode(mode);
		draftsAdapter.notifyDataSetChanged();
	}

	protected void selectOutboxTab() {
		resetListsDeleteMode(false);
		filterBar.setOutboxChekced();
		mode = ViewMode.OUTBOX.ordinal();
		switchToMode(mode);
	}

	protected void setTopButtons(final boolean showFilter) {
		rightSecondButton = (TextView) findViewById(R.id.btnTopRightSecond);
		rightSecondButton.setVisibility(View.GONE);
		rightButton = (TextView) findViewById(R.id.btnTopRight);
		rightButton.setVisibility(View.GONE);
		leftButton = (TextView) findViewById(R.id.btnTopLeft);
		ImageView imgBack = (ImageView) findViewById(R.id.btnTopLeftImage);

		// Full mode shows the second right button, whose enabled state the empty-state methods
		// manage; the left button gets its "select all" text but stays hidden.
		if (showFilter) {
			rightSecondButton.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.GONE);
			leftButton.setText(R.string.select_all);
			rightButton.setText(R.string.dialog_btn_cancel);
		} else {
			// Removing the banner leaves the importing header at position 0, which the document
			// click listener compensates for when mode is NONE.
			if (documentHeaderBanner != null && documentsListView != null) {
				try {
					// Removal failures are logged and the screen carries on.
					documentsListView.removeHeaderView(documentHeaderBanner);
				} catch (Exception exception) {
					Logger3.errorWithStack(TAG, "mRCDocumentsListView remove header view error: " + exception.getMessage());
				}
			}

			rightButton.setVisibility(View.GONE);
			leftButton.setVisibility(View.GONE);
			leftButton.setText(R.string.topleftback);
			imgBack.setVisibility(View.VISIBLE);

			g.a(leftButton, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			g.a(imgBack, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Reads the tab number (1 to 3) from the filter bar, so it needs the bar, which exists only in
	 * full mode.
	 */
	private int currentTab() {
		return filterBar.getFilterType();
	}

	private ListView.OnItemClickListener documentItemClickListener = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// fix offset mismatch from header view
			if (mode == ViewMode.NONE.ordinal()) {
				// Full mode: 0 is the banner, 1 the importing header, 2 the first document. Select
				// mode has no banner, so a tap on the first document at 1 becomes 2 and the header
				// tap at 0 becomes 1, which the check below ignores.
				position++;
			}

			if (position != 1) {
				if (!FileUtils.isStorageMounted()) {
					FaxOutDialogs.showSdCardUnavailable(FaxOutChooseFilesActivity.this);
				} else {
					try {
						// After the shift, position 2 maps to adapter index 0 in both modes.
						Cursor cursor = (Cursor) documentsAdapter.getItem(position - 2);

						if (cursor == null) {
							return;
						}
						FaxOutDocumentInfo item = FaxOutUtils.toDocumentItem(cursor);

						if (item == null) {
							return;
						}

						// Existence is checked on the path held in item.mimeType, the same field
						// passed as the second argument to viewDocument, faxDocument and
						// deleteDocument.
						File f = new File(item.mimeType);
						if (!f.exists()) {
							showFileNotFound(item.filePath);
						} else {
							// In the picker, the file path goes back to the caller with result
							// code 1 and the screen closes.
							if (mode == ViewMode.NONE.ordinal()) {
								Intent result = new Intent();
								result.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_ADD_DOCUMENT", item.filePath);
								setResult(1, result);
								finish();
							} else if (mode == ViewMode.RC_DOCUMENT.ordinal()) {
								// With the filter bar the file opens for viewing; the files screen
								// without one starts a fax with it right away.
								if (showFilterBar) {
									viewDocument(item.filePath, item.mimeType, item.fileName, position - 2);
								} else {
									faxDocument(item.filePath, item.mimeType);
								}
							}
						}
					} catch (Throwable e) {
						// Any failure while resolving or opening the item is logged and the tap
						// has no effect.
						ReleaseLogger.error(TAG, " onListItemClick error: " + e.getMessage());
					}
				}
			}
		}
	};

	private ListView.OnItemClickListener draftItemClickListener = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// The drafts list has one header, the banner, so adapter index = position - 1.
				Cursor cursor = (Cursor) draftsAdapter.getItem(position - 1);
				if (cursor == null) {
					Logger2.error(TAG, "Start to fax out main activity failed, because cursor is null.");
					return;
				}

				String outboxId = cursor.getString(1);
				if (TextUtils.isEmpty(outboxId)) {
					Logger2.error(TAG, "Start to fax out main activity failed, because outboxId is null or empty.");
					return;
				}

				// Only in drafts mode does a tap open the fax compose screen, preloaded with this
				// draft's outbox id.
				if (mode == ViewMode.DRAFT.ordinal()) {
					FlurryEvents.logEventWithDefaults("Fax draft opened");
					Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_DRAFT_TO_FAX_OUT");
					intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_DRAFT_TO_FAX_OUT_OUTBOX_ID", outboxId);
					intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES", "Send Fax from Drafts");
					intent.setClass(FaxOutChooseFilesActivity.this, FaxOutMainActivity.class);
					startActivity(intent);
				}
			} catch (Throwable e) {
				ReleaseLogger.error(TAG, " onListItemClick error: " + e.getMessage());
			}
		}
	};

	@Override
	public void onResume() {
		Logger3.warn(TAG, "onResume()");

		super.onResume();
		resetListsDeleteMode(false);
		// Documents are requeried on every resume, since files may have changed while the screen
		// was hidden.
		documentsCursor = FaxOutDAO.getDocumentCursor(this);
		documentsAdapter.changeCursor(documentsCursor);

		if (showFilterBar) {
			// If the filter bar has no tab checked, or every tab checked, it is reset to the
			// current tab.
			if (filterBar.isAllUnchecked()) {
				filterBar.setFiltered(currentTab());
			}

			if (filterBar.isAllChecked()) {
				filterBar.setFilterOnCheckedState(currentTab());
			}

			if (mode == ViewMode.DRAFT.ordinal()) {
				// Drafts are requeried one second later; mode is checked again inside because the
				// user may have switched tabs during the delay.
				draftsListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						draftsCursor = FaxOutDAO.getDraftCursor(FaxOutChooseFilesActivity.this);
						if (draftsAdapter != null) {
							draftsAdapter.changeCursor(draftsCursor);
						}
						if (mode == ViewMode.DRAFT.ordinal()) {
							updateDraftsEmptyState();
						}
					}
				}, 1000);
			}

			outboxCursor = FaxOutDAO.getOutboxCursor(FaxOutChooseFilesActivity.this);
			if (outboxAdapter != null) {
				outboxAdapter.changeCursor(outboxCursor);
			}

			// If the service is already bound, each resume asks for an outbox sync; before it
			// connects, onServiceConnected does this instead.
			if (syncBinder != null) {
				try {
					syncBinder.syncOutbox(UserSettings.getInstance().getCurrentMailboxId());
				} catch (Throwable t) {
					Logger3.errorWithStack(TAG, "onResume() call sync failed: ", t);
				}
			}
		}

		// Reapplies list visibility and the empty state for whatever mode is current.
		switchToMode(mode);

		if (openModeDialog != null && openModeDialog.isShowing()) {
			// An open "open with" dialog is refreshed so its app list matches the state after
			// returning.
			openModeDialog.refresh(true, true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (filterBar != null) {
			// The tab goes into shared preferences rather than the bundle, so initView of any
			// later instance restores it.
			getSharedPreferences("com.ixlevan.android.contacts.documents", 0)
					.edit()
					.putInt("mode", currentTab())
					.apply();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen while the outbox is shown cancels the fax notifications.
		if (mode == ViewMode.OUTBOX.ordinal()) {
			FaxOutUtils.cancelNotifications(this);
		}
	}

	/**
	 * Observers and the receiver exist only outside select mode, so every release is null-checked.
	 * The service is unbound whenever it was bound, connected or not.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (documentsAdapter != null) {
			// The documents adapter reference is dropped before its cursor is closed below.
			documentsAdapter = null;
		}

		if (attachmentObserver != null) {
			getContentResolver().unregisterContentObserver(attachmentObserver);
			attachmentObserver = null;
		}

		if (draftObserver != null) {
			getContentResolver().unregisterContentObserver(draftObserver);
			draftObserver = null;
		}

		if (outboxObserver != null) {
			getContentResolver().unregisterContentObserver(outboxObserver);
			outboxObserver = null;
		}

		if (extensionObserver != null) {
			getContentResolver().unregisterContentObserver(extensionObserver);
			extensionObserver = null;
		}

		if (tabReceiver != null) {
			unregisterReceiver(tabReceiver);
			tabReceiver = null;
		}

		// Each cursor is closed only if it still exists and is open, because changeCursor may
		// already have closed earlier ones.
		if (documentsCursor != null && !documentsCursor.isClosed()) {
			documentsCursor.close();
		}

		if (draftsCursor != null && !draftsCursor.isClosed()) {
			draftsCursor.close();
		}

		if (outboxCursor != null && !outboxCursor.isClosed()) {
			outboxCursor.close();
		}

		try {
			if (!selectMode && syncConnection != null) {
				getApplicationContext().unbindService(syncConnection);
				// Nulling the connection after unbinding makes a second pass skip the unbind; any
				// error from it is logged.
				syncConnection = null;
				syncBinder = null;
			}
		} catch (Throwable t) {
			ReleaseLogger.error(TAG, "onDestroy() error: " + t.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves delete mode on the first list found in it, checking documents, then
		// drafts, then outbox; only when none is in delete mode does the screen close.
		if (documentsListView != null && documentsListView.isDeleteMode()) {
			documentsListView.resetDeleteMode(true);
		} else if (draftsListView != null && draftsListView.isDeleteMode()) {
			draftsListView.resetDeleteMode(true);
		} else if (outboxListView != null && outboxListView.isDeleteMode()) {
			outboxListView.resetDeleteMode(true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Lists that do not exist in select mode are skipped.
	 */
	protected void resetListsDeleteMode(boolean animate) {
		if (documentsListView != null) {
			documentsListView.resetDeleteMode(animate);
		}

		if (draftsListView != null) {
			draftsListView.resetDeleteMode(animate);
		}

		if (outboxListView != null) {
			outboxListView.resetDeleteMode(animate);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menus are only built for adapter-view menu info; any other kind is logged and
			// ignored.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			ReleaseLogger.error(TAG, "onCreateContextMenu() menuInfo: " + e.getMessage());
			return;
		}

		try {
			if (mode == ViewMode.RC_DOCUMENT.ordinal()) {
				// Positions 0 and 1 are the two documents headers and get no menu; document rows
				// map to index position - 2.
				if (info.position < 2) {
					return;
				}

				Cursor cursor = (Cursor) documentsAdapter.getItem(info.position - 2);
				FaxOutUtils.toDocumentItem(cursor);
				menu.setHeaderTitle(R.string.faxout_document_context_menu_title);
				menu.add(0, ContextMenuDocumentView, 0, R.string.faxout_document_context_menu_view);
				menu.add(0, ContextMenuDocumentFaxOut, 0, R.string.faxout_document_context_menu_faxout);
				menu.add(0, ContextMenuDocumentDelete, 0, R.string.faxout_document_context_menu_delete);
			} else if (mode == ViewMode.OUTBOX.ordinal()) {
				// Position 0 is the banner; outbox rows map to index position - 1.
				if (info.position < 1) {
					return;
				}

				menu.setHeaderTitle(R.string.outbox);
				Cursor cursor = (Cursor) outboxAdapter.getItem(info.position - 1);
				// Column 3 is the send status; only status 4 rows also offer retry sending.
				int sendStatus = cursor.getInt(3);
				menu.add(0, ContextMenuDocumentDelete, 0, R.string.menu_outbox_delete);
				if (sendStatus == 4) {
					menu.add(0, ContextMenuRetrySending, 0, R.string.menu_outbox_retry_sending);
				}
			}
		} catch (Throwable t) {
			Logger3.errorWithStack(TAG, " onCreateContextMenu error: " + t.getMessage());
		}
	}

	/**
	 * The delete id is shared: in outbox mode it deletes the outbox item, otherwise the document.
	 */
	private static final int ContextMenuDocumentView = 1;
	private static final int ContextMenuDocumentFaxOut = 2;
	private static final int ContextMenuDocumentDelete = 3;
	private static final int ContextMenuRetrySending = 4;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		try {
			// The branch follows the current mode, matching the menu built in onCreateContextMenu;
			// every path returns false.
			if (mode == ViewMode.OUTBOX.ordinal()) {
				if (info.position < 1) {
					return false;
				}
				Cursor cursor = (Cursor) outboxAdapter.getItem(info.position - 1);
				final String outboxId = cursor.getString(1);
				int sendStatus = cursor.getInt(3);

				switch (item.getItemId()) {
					case ContextMenuDocumentDelete: {
						// The status decides which confirmation message the dialog shows.
						confirmDeleteOutbox(this, outboxId, sendStatus);
					}
					break;
					case ContextMenuRetrySending: {
						FlurryEvents.logEventWithDefaults("Outbox Retry Sending");
						retrySending(outboxId);
					}
					break;
				}

			} else {

				// Every mode other than OUTBOX reads from the documents adapter with the
				// two-header offset.
				if (info.position < 2)
					return false;

				Cursor cursor = (Cursor) documentsAdapter.getItem(info.position - 2);
				FaxOutDocumentInfo documentItem = FaxOutUtils.toDocumentItem(cursor);

				switch (item.getItemId()) {
					case ContextMenuDocumentView: {
						viewDocument(documentItem.filePath, documentItem.mimeType, documentItem.fileName, info.position - 2);
					}
					break;
					case ContextMenuDocumentFaxOut:
						faxDocument(documentItem.filePath, documentItem.mimeType);
						break;
					case ContextMenuDocumentDelete:
						confirmDeleteDocument(documentItem.filePath, documentItem.mimeType);
						break;
				}
			}
		} catch (Throwable t) {
			ReleaseLogger.error(TAG, "onContextItemSelected() error: " + t.getMessage());
		}

		return false;
	}

	/**
	 * fileResult is the on-disk path whose existence is checked and which is opened; filePath is
	 * only used for the not-found dialog. filePosition is the adapter index sent to the PDF
	 * preview so a delete request can come back through onActivityResult.
	 */
	private void viewDocument(final String filePath, String fileResult, String fileName, int filePosition) {
		if (!FileUtils.isStorageMounted()) {
			FaxOutDialogs.showSdCardUnavailable(FaxOutChooseFilesActivity.this);
			return;
		}
		File f = new File(fileResult);
		if (!new File(fileResult).exists()) {
			Logger3.errorWithStack(TAG, "View file failed, file is null or not exists.");
			showFileNotFound(filePath);
			return;
		}
		String fileExtension = FaxOutUtils.getFileExtension(fileName);
		// A name such as "a.pdf" opens the in-app preview for a result with request code 1; every
		// other type goes to an app chooser dialog.
		if (FaxOutUtils.isPdf(fileName)) {
			Intent i = new Intent(this, PDFPreviewActivity.class);
			i.putExtra("filePath", f.getAbsolutePath());
			i.putExtra("originalFilePath", f.getAbsolutePath());
			i.putExtra("fileExtension", fileExtension);
			i.putExtra("filePosition", filePosition);
			startActivityForResult(i, 1);
		} else {
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// When the platform MIME map does not know the extension, the app's own type lookup
			// supplies one.
			if (type == null) {
				type = FaxOutUtils.getFileTypeName(fileExtension);
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The content URI uses the package name as the FileProvider authority, and the
			// read-grant flag above lets the chosen app open it.
			Uri fileuri = FileProvider.getUriForFile(this, this.getPackageName(), f);
			intent.setDataAndType(fileuri, type);
			// The dialog is kept so onResume can refresh it.
			openModeDialog = new OpenModeAppListDialog(this, intent, fileExtension, true, true);
		}


	}

	/**
	 * Checks storage and the file first, then opens the compose screen with the document path
	 * attached.
	 */
	private void faxDocument(String filePath, String fileResult) {
		if (!FileUtils.isStorageMounted()) {
			FaxOutDialogs.showSdCardUnavailable(FaxOutChooseFilesActivity.this);
			return;
		}

		if (!new File(fileResult).exists()) {
			showFileNotFound(filePath);
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES", "Select Send Fax in Context Menu of Documents");
		intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_FILE", filePath);
		intent.setClass(this, FaxOutMainActivity.class);
		startActivity(intent);
	}

	private void confirmDeleteDocument(final String filePath, final String fileResult) {
		AppAlertDialog.createKeyBlockingBuilder(this)
				.setTitle(R.string.faxout_delete_document_dialog_title)
				.setMessage(R.string.faxout_delete_document_dialog_message)
				.setIcon(R.drawable.symbol_exclamation)
				.setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteDocument(filePath, fileResult);
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * A negative count from the DAO means failure and shows a toast; the list is refreshed either
	 * way so it matches the store.
	 */
	private void deleteDocument(String filePath, String fileResult) {
		int count = FaxOutDAO.deleteRcDocument(this, filePath, fileResult);
		if (count < 0) {
			Toast.makeText(this, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT).show();
		}
		refreshDocuments();
	}

	/**
	 * A false result from the DAO shows the same failure toast; the drafts list is refreshed in
	 * both cases.
	 */
	private void deleteDraft(String draftOutboxId) {
		if (!FaxOutDAO.deleteOutbox(this, draftOutboxId)) {
			Toast.makeText(this, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT).show();
		}
		refreshDrafts();
	}

	protected boolean documentsEmpty() {
		// A null cursor counts as empty, as does a count of zero.
		return (documentsCursor == null || documentsCursor.getCount() <= 0);
	}

	protected boolean draftsEmpty() {
		return (draftsCursor == null || draftsCursor.getCount() <= 0);
	}

	protected boolean outboxEmpty() {
		return (outboxCursor == null || outboxCursor.getCount() <= 0);
	}

	/**
	 * Shows exactly one list for the given mode; only the non-edit modes update the shared empty
	 * view. The final branch, reached by NONE, touches only the documents list, the only list that
	 * exists in select mode.
	 */
	protected void switchToMode(int index) {
		if (index == ViewMode.RC_DOCUMENT.ordinal()) {
			documentsListView.setVisibility(View.VISIBLE);
			documentsEditListView.setVisibility(View.GONE);
			draftsListView.setVisibility(View.GONE);
			draftsEditListView.setVisibility(View.GONE);
			outboxListView.setVisibility(View.GONE);
			updateDocumentsEmptyState();
		} else if (index == ViewMode.RC_DOCUMENT_EDIT.ordinal()) {
			documentsListView.setVisibility(View.GONE);
			documentsEditListView.setVisibility(View.VISIBLE);
			draftsListView.setVisibility(View.GONE);
			draftsEditListView.setVisibility(View.GONE);
			outboxListView.setVisibility(View.GONE);
		} else if (index == ViewMode.DRAFT.ordinal()) {
			documentsListView.setVisibility(View.GONE);
			documentsEditListView.setVisibility(View.GONE);
			draftsListView.setVisibility(View.VISIBLE);
			draftsEditListView.setVisibility(View.GONE);
			outboxListView.setVisibility(View.GONE);
			updateDraftsEmptyState();
		} else if (index == ViewMode.DRAFT_EDIT.ordinal()) {
			documentsListView.setVisibility(View.GONE);
			documentsEditListView.setVisibility(View.GONE);
			draftsListView.setVisibility(View.GONE);
			draftsEditListView.setVisibility(View.VISIBLE);
			outboxListView.setVisibility(View.GONE);
		} else if (index == ViewMode.OUTBOX.ordinal()) {
			documentsListView.setVisibility(View.GONE);
			documentsEditListView.setVisibility(View.GONE);
			draftsListView.setVisibility(View.GONE);
			draftsEditListView.setVisibility(View.GONE);
			outboxListView.setVisibility(View.VISIBLE);
			updateOutboxEmptyState();
			// Entering the outbox cancels its notifications, which is why onOutboxSelected does
			// not do it itself.
			FaxOutUtils.cancelNotifications(this);
		} else {
			documentsListView.setVisibility(View.VISIBLE);
			updateDocumentsEmptyState();
		}
	}

	protected void showFileNotFound(final String filePath) {
		showMissingFileDialog(filePath, getResources().getString(R.string.file_not_found), getResources().getString(R.string.file_not_found_in_device));
	}

	private void showMissingFileDialog(final String filePath, String title, String msg) {
		AppAlertDialog.createKeyBlockingBuilder(this)
				.setTitle(title)
				.setIcon(R.drawable.symbol_exclamation)
				.setMessage(msg)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming removes the stored record for the missing file (with a null
						// second argument) and refreshes, so the entry disappears from the list.
						FaxOutDAO.deleteRcDocument(FaxOutChooseFilesActivity.this, filePath, null);
						refreshDocuments();
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	protected void refreshDocuments() {
		documentsCursor = FaxOutDAO.getDocumentCursor(this);
		if (documentsAdapter != null) {
			documentsAdapter.changeCursor(documentsCursor);
		}

		// The empty view is shared by all lists, so it is only updated when documents are the
		// visible list; refreshDrafts and refreshOutbox follow the same rule.
		if (mode == ViewMode.RC_DOCUMENT.ordinal()) {
			updateDocumentsEmptyState();
		}

		if (documentsListView != null) {
			documentsListView.setRemoveable(true);
		}
	}

	protected void refreshDrafts() {
		draftsCursor = FaxOutDAO.getDraftCursor(this);
		if (draftsAdapter != null) {
			draftsAdapter.changeCursor(draftsCursor);
		}
		if (mode == ViewMode.DRAFT.ordinal()) {
			updateDraftsEmptyState();
		}

		if (draftsListView != null) {
			draftsListView.setRemoveable(true);
		}
	}

	private void refreshOutbox() {
		outboxCursor = FaxOutDAO.getOutboxCursor(this);
		if (outboxAdapter != null) {
			outboxAdapter.changeCursor(outboxCursor);
		}

		if (mode == ViewMode.OUTBOX.ordinal()) {
			updateOutboxEmptyState();
		}
	}

	protected void updateDocumentsEmptyState() {
		// The second right button is enabled only when there are documents.
		rightSecondButton.setEnabled(!documentsEmpty());
		emptyView.setVisibility(documentsEmpty() ? View.VISIBLE : View.GONE);
		emptyView.setText(R.string.no_documents);
	}

	protected void updateDraftsEmptyState() {
		rightSecondButton.setEnabled(!draftsEmpty());
		emptyView.setVisibility(draftsEmpty() ? View.VISIBLE : View.GONE);
		emptyView.setText(R.string.no_drafts);
	}

	protected void updateOutboxEmptyState() {
		// The outbox never enables the second right button.
		rightSecondButton.setEnabled(false);
		emptyView.setVisibility(outboxEmpty() ? View.VISIBLE : View.GONE);
		emptyView.setText(R.string.outbox_no_content);
	}

	/**
	 * Serves both the documents list and the drafts list, chosen by the constructor flag; draft
	 * rows show recipient names, which are cached per outbox id.
	 */
	protected class DocumentsAdapter extends ResourceCursorAdapter {
		private HashMap<String, ArrayList<String>> recipientCache = new HashMap<>();
		private boolean isDraftMode = false;

		@SuppressWarnings("deprecation")
		public DocumentsAdapter(boolean isDraft) {
			// The cursor field is read once here, so it must be assigned before construction.
			super(FaxOutChooseFilesActivity.this, R.layout.fax_out_documents_item, isDraft ? draftsCursor : documentsCursor);
			isDraftMode = isDraft;
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The base class closes the old cursor; clearing the cache makes recipient names load
			// again for the new rows.
			super.changeCursor(cursor);
			recipientCache.clear();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			DocumentViewHolder holder = new DocumentViewHolder();
			holder.titleView = (TextView) v.findViewById(R.id.document_name);
			holder.typeIcon = (ImageView) v.findViewById(R.id.document_type);
			holder.sizeView = (TextView) v.findViewById(R.id.document_size);
			holder.dateView = (TextView) v.findViewById(R.id.document_date);
			holder.nameView = (NameTextView) v.findViewById(R.id.draft_name);
			holder.draftDateView = (TextView) v.findViewById(R.id.draft_date);
			holder.documentLayout = (RelativeLayout) v.findViewById(R.id.document_relative);
			// Draft rows hide the document layout and show the name and date views instead;
			// document rows do the reverse.
			if (isDraftMode) {
				holder.documentLayout.setVisibility(View.GONE);
				holder.nameView.setVisibility(View.VISIBLE);
				holder.draftDateView.setVisibility(View.VISIBLE);
			} else {
				holder.nameView.setVisibility(View.GONE);
				holder.draftDateView.setVisibility(View.GONE);
				holder.documentLayout.setVisibility(View.VISIBLE);
			}

			v.setTag(holder);
			return v;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void bindView(View view, Context context, final Cursor cursor) {
			if (cursor == null) {
				Logger2.error(TAG, "cursor is null");
				return;
			}

			DocumentViewHolder holder = (DocumentViewHolder) view.getTag();

			if (isDraftMode) {
				String outboxId = cursor.getString(1);
				int sendStatus = cursor.getInt(3);
				long modifiedTime = cursor.getLong(4);
				// Only rows with send status 1 get names, icon and date here.
				if (sendStatus == 1) {
					// The cached list is changed in place, so later binds see the filled list. For
					// example, an empty list becomes [no recipient], and [""] becomes [no
					// recipient, ""], and neither changes on the next bind.
					ArrayList<String> names = recipientNamesFor(outboxId);
					if (names.isEmpty()) {
						names.add(getResources().getString(R.string.no_recipient));
					} else if (names.size() == 1 && TextUtils.isEmpty(names.get(0))) {
						names.add(0, getResources().getString(R.string.no_recipient));
					}
					holder.nameView.setNameList(names);

					holder.typeIcon.setImageResource(R.drawable.icon_fax_file_draft);
					holder.draftDateView.setText(TimeFormatUtils.formatRelativeTime(modifiedTime));
				}
			} else {
				FaxOutDocumentInfo item = FaxOutUtils.toDocumentItem(cursor);
				if (item != null) {
					holder.titleView.setText(item.fileName);

					// The icon is looked up by file kind, falling back to the default fax file
					// icon.
					int typeIconResource = FaxFileTypes.iconResources.get(item.fileKind, R.drawable.icon_fax_file_default);
					holder.typeIcon.setImageResource(typeIconResource);
					holder.sizeView.setText(FaxOutUtils.formatFileSize(context, item.fileSize));
					holder.sizeView.setVisibility(View.VISIBLE);
					holder.dateView.setText(TimeFormatUtils.formatRelativeTime(item.modifiedTime));
				}
			}
		}

		/**
		 * Queries recipients at most once per outbox id for the current cursor, since changeCursor
		 * clears the cache.
		 */
		private ArrayList<String> recipientNamesFor(String outboxId) {
			ArrayList<String> recipients = null;

			if (!recipientCache.containsKey(outboxId)) {
				recipients = getRecipientNames(outboxId);
				recipientCache.put(outboxId, recipients);
			} else {
				recipients = recipientCache.get(outboxId);
			}

			return recipients;
		}

	}
	static class DocumentViewHolder {
		TextView titleView;
		NameTextView nameView;
		ImageView typeIcon;
		TextView sizeView;
		TextView dateView;
		TextView draftDateView;
		RelativeLayout documentLayout;
	}
	/**
	 * Never returns null: a null or empty cursor gives an empty list. Column 4 is the recipient
	 * name, and when validation rejects it the number in column 5 is formatted and used instead.
	 * The cursor is closed in the finally block even after a read error.
	 */
	private ArrayList<String> getRecipientNames(String outboxId) {
		//query recipient
		Cursor cursor = FaxOutDAO.getOutboxToPhoneCursor(this, outboxId);
		ArrayList<String> recipients = new ArrayList<String>();
		if (cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					do {
						String name = cursor.getString(4);
						int codeName = MessageValidator.getValidationResult(this, name, true);
						if (isInvalidName(codeName)) {
							name = PhoneParserProvider.formatLocalCanonical(cursor.getString(5));
						}
						recipients.add(name);
					} while (cursor.moveToNext());
				}
			} catch (Exception ex) {
				Logger3.errorWithStack(TAG, "getRecipientNames error occured ", ex);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					try {
						cursor.close();
					} catch (Exception e) {
						Logger3.errorWithStack(TAG, "getRecipientNames close cursor error ", e);
					}
				}
			}
		}

		return recipients;
	}

	/**
	 * A name counts as invalid only when its code is a failure code and is not VALIDATION_OK.
	 */
	protected boolean isInvalidName(int codeName) {
		return MessageValidator.isFailureCode(codeName) && codeName != MessageValidator.VALIDATION_OK;
	}

	/**
	 * Binds outbox rows with recipient names, status colour and icon, and a button that opens the
	 * recipient list; names are cached per outbox id until the cursor changes.
	 */
	protected class OutboxAdapter extends ResourceCursorAdapter {
		private HashMap<String, ArrayList<String>> recipientCache = new HashMap<>();

		@SuppressWarnings("deprecation")
		public OutboxAdapter() {
			super(FaxOutChooseFilesActivity.this, R.layout.outbox_item_layout, outboxCursor);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			recipientCache.clear();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			OutboxViewHolder holder = new OutboxViewHolder();
			holder.nameView = (NameTextView) v.findViewById(R.id.outbox_name);
			holder.typeIcon = (ImageView) v.findViewById(R.id.outbox_type);
			holder.dateView = (TextView) v.findViewById(R.id.outbox_date);
			holder.itemIcon = (ImageView) v.findViewById(R.id.outbox_item_icon);

			v.setTag(holder);
			return v;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void bindView(View view, Context context, final Cursor cursor) {
			if (cursor == null) {
				Logger2.debug(TAG, "cursor is null");
				return;
			}
			final String outboxId = cursor.getString(1);
			final int sendStatus = cursor.getInt(3);
			long modifiedTime = cursor.getLong(4);
			ArrayList<String> names = recipientNamesFor(outboxId);
			// Rows without recipient names or an outbox id are left unbound and logged.
			if (names != null && !names.isEmpty() && !TextUtils.isEmpty(outboxId)) {
				OutboxViewHolder holder = (OutboxViewHolder) view.getTag();
				// Status 4 rows get the failed colour, matching the retry option and failed-delete
				// message used elsewhere.
				if (sendStatus == 4) {
					holder.nameView.setTextColor(getResources().getColor(R.color.outbox_failed_color));
				} else {
					holder.nameView.setTextColor(getResources().getColor(R.color.fax_out_document_name_color));
				}
				holder.nameView.setNameList(names);
				holder.dateView.setText(TimeFormatUtils.formatRelativeTime(modifiedTime));
				holder.typeIcon.setImageResource(iconForOutboxStatus(sendStatus));
				g.a(holder.itemIcon, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// outboxId is captured per bind, so each row's button opens the recipients
						// of its own outbox item.
						Intent intent = new Intent(FaxOutChooseFilesActivity.this, OutBoxViewRecipientsActivity.class);
						intent.putExtra("com.ixlevan.android.intent.extra.event_detail_flurry_event_name", "Documents -> Outbox -> Right Arrow Icon");
						intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_OUTBOX_ID", outboxId);
						startActivity(intent);
					}
				});
			}else {
				Logger2.error(TAG, "the recipient is invalid");
			}
		}

		private ArrayList<String> recipientNamesFor(String outboxId) {
			ArrayList<String> recipients = null;
			if (!recipientCache.containsKey(outboxId)) {
				recipients = getRecipientNames(outboxId);
				recipientCache.put(outboxId, recipients);
			} else {
				recipients = recipientCache.get(outboxId);
			}
			return recipients;
		}

	}
	static class OutboxViewHolder {
		NameTextView nameView;
		TextView dateView;
		ImageView typeIcon;
		ImageView itemIcon;
	}
	/**
	 * Maps send status to an icon: 2 and 3 give the sending icon, 4 the missed icon, anything else
	 * the default outbox icon. resendFax writes status 2, so a retried row shows the sending icon.
	 */
	private int iconForOutboxStatus(int sendStatus) {
		int icon = R.drawable.icon_outbox_out;
		switch (sendStatus) {
			case 2:
			case 3:
				icon = R.drawable.icon_outbox_sending;
				break;
			case 4:
				icon = R.drawable.icon_outbox_missed;
				break;
			default:
				break;
		}

		return icon;
	}

	private void confirmDeleteOutbox(final Context context, final String outboxId, final int sendStatus) {
		// Status 4 rows get the failed-fax message; all other statuses get the pending-fax
		// message.
		int message = sendStatus == 4 ? R.string.delete_fax_failed_fax_message : R.string.delete_fax_peding_fax_message;
		AppAlertDialog.createKeyBlockingBuilder(context)
				.setTitle(R.string.delete_fax)
				.setIcon(R.drawable.symbol_exclamation)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The status is read again when the user confirms, using the same rules as
						// the swipe delete: an unreadable status or status 3 refuses the delete.
						int status = FaxOutDAO.getSendStatus(context, outboxId);
						FlurryEvents.logEventWithDefaults("Outbox Delete");

						if (status == FaxOutDAO.ResultCode.GET_SENDSTATUS_FAILED.getCode()) {
							FaxOutDialogs.showDeleteFailed(context);
						} else if (status == 3) {
							if (!NetworkUtils.isNetworkAvailable()) {
								FaxOutDialogs.showDeleteFailed(context);
							} else {
								FaxOutDialogs.showDeleteSendingFailed(context);
							}
						} else {
							// Same progress dialog, background delete and 500 ms delayed report as
							// the swipe path; the success message carries no position in arg1.
							showDialog(1);
							final DeleteHandler handler = new DeleteHandler(FaxOutChooseFilesActivity.this);
							executor.execute(new Runnable() {
								@Override
								public void run() {
									if (! FaxOutDAO.deleteOutbox(context,outboxId)) {
										Message msg = handler.obtainMessage(-200);
										handler.sendMessageDelayed(msg, 500);
									} else {
										Message msg = handler.obtainMessage(-100);
										handler.sendMessageDelayed(msg, 500);
									}
								}
							});
						}
						// The confirmation dialog closes in every branch.
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	/**
	 * Asks before resending and resends only after the user confirms.
	 */
	private void confirmResend(final Context mContext, final String outboxId) {
		FaxOutDialogs.showRetrySendingDialog(mContext, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				resendFax(outboxId);
			}
		});
	}

	/**
	 * Checks the network first. When the cached recipient list has more than one name the user
	 * confirms first; with one name, or nothing cached because the row was never bound, it resends
	 * immediately.
	 */
	private void retrySending(final String outboxId) {

		if (!NetworkUtils.isNetworkAvailable()) {
			showNoNetworkDialog();
			return;
		}

		if (outboxAdapter.recipientCache.containsKey(outboxId)) {
			ArrayList<String> names = outboxAdapter.recipientCache.get(outboxId);
			if (names != null && names.size() > 1) {
				confirmResend(this, outboxId);
			}else {
				resendFax(outboxId);
			}
		} else {
			resendFax(outboxId);
		}
	}

	/**
	 * Returns true only when the network is up and the id is non-empty. The outbox row of the
	 * current mailbox is reset (status 2, notification flag 0, created time now, read status 0),
	 * the send is queued, and a finish broadcast goes out.
	 */
	private boolean resendFax(String outboxId) {
		if (!NetworkUtils.isNetworkAvailable()) {
			showNoNetworkDialog();
			return false;
		}

		if (!TextUtils.isEmpty(outboxId)) {
			Toast.makeText(this, R.string.faxout_resending_in_progress, Toast.LENGTH_LONG).show();
			ContentValues values = new ContentValues();
			values.put("SEND_STATUS", 2);
			values.put("IS_SEND_NOTIFICATION", 0);
			values.put("CREATED", System.currentTimeMillis());
			values.put("READ_STATUS", 0);
			// The row is matched by OUTBOX_ID; the update goes through the app-wide content
			// resolver.
			IxleVanApp.getAppContext().getContentResolver().update(UriHelper.
                    buildProviderUriForMailbox("outbox", UserSettings.getInstance().getCurrentMailboxId()),
                    values,"OUTBOX_ID = ? ",new String[] { outboxId });

			SyncStatus.execute(new FaxOutRunnable(outboxId,"Retry Sending Fax in Outbox"));
			sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_SEND_FAX_TO_FINISH"));
			return true;
		}
		return false;
	}

	/**
	 * Each outbox change requeries the outbox list and updates the count shown on the filter bar.
	 */
	private class OutboxObserver extends ContentObserver {
		public OutboxObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
			refreshOutbox();
			filterBar.setCountOutbox(FaxOutUtils.getOutBoxItemCount(FaxOutChooseFilesActivity.this));
        }
	}

	// Refreshes the documents list when attachments change
	private class AttachmentObserver extends ContentObserver {
        public AttachmentObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
			refreshDocuments();
		}
	}

	/**
	 * When extension data changes, an outbox sync is requested again if the service is bound.
	 */
	private class ExtensionObserver extends ContentObserver {
		public ExtensionObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
			if (syncBinder != null) {
				syncBinder.syncOutbox(UserSettings.getInstance().getCurrentMailboxId());
			}
		}
	}

	/**
	 * Requeries drafts on outbox changes, since drafts are read through the same outbox URIs.
	 */
	private class DraftObserver extends ContentObserver {
        public DraftObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
			refreshDrafts();
		}
	}

	/**
	 * removeDialog discards the managed dialog, so the next showDialog builds a fresh one through
	 * onCreateDialog; any error is only logged.
	 */
	private void dismissProgressDialog(int dialogId) {
		try {
			removeDialog(dialogId);
		} catch (Throwable th) {
			Logger3.infoWithException(TAG, "onDismissDialog " + dialogId + " error occured " + th.toString(), th);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
			case 1:
				dialog = ProgressDialog.show(this, getResources().getString(R.string.landt_collecting_log_message),
						getResources().getString(R.string.landt_deleting_log));
				break;
		}
		return dialog;
	}

	/**
	 * The OK button has an empty handler, so tapping it only closes the dialog.
	 */
	private void showNoNetworkDialog() {
		AppAlertDialog.createKeyBlockingBuilder(this).setIcon(R.drawable.symbol_exclamation)
				.setTitle(R.string.faxout_no_network_dialog_title)
				.setMessage(R.string.faxout_resend_no_network_dialog_message)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	@Override
	public void onDocumentsSelected() {
		// Leaving the outbox tab cancels its notifications before switching.
		if (mode == ViewMode.OUTBOX.ordinal()) {
			FaxOutUtils.cancelNotifications(this);
		}

		selectDocumentsTab();
		FlurryEvents.logEventWithNamedParam("Documents Filter", "Filter", "Documents");
	}

	@Override
	public void onDraftsSelected() {

		if (mode == ViewMode.OUTBOX.ordinal()) {
			FaxOutUtils.cancelNotifications(this);
		}

		selectDraftsTab();
		FlurryEvents.logEventWithNamedParam("Documents Filter", "Filter", "Drafts");
	}

	@Override
	public void onOutboxSelected() {
		// No notification cancel here, because switchToMode does it when entering the outbox.
		selectOutboxTab();
		FlurryEvents.logEventWithNamedParam("Documents Filter", "Filter", "Outbox");
	}
}
