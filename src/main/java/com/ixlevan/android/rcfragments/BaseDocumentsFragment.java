/*
 * Shows the fax documents screen: saved documents, drafts and the outbox, each in its own list
 * view, with one list visible at a time according to the mode field. When the title-bar filter is
 * on, a drop-down picks the list, and the choice is saved to shared preferences and restored by
 * initView. Data comes from FaxOutDAO cursors, which are stored in fields and swapped into cursor
 * adapters. Content observers registered in onCreate call the refresh methods when the provider
 * reports changes, and a bound sync service is asked to sync the outbox. The call order is fixed:
 * onViewCreated keeps the root view, initView finds the lists and builds the adapters, and
 * onResume and the show methods rely on both.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.fragment.ActivityCallbacks;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxFileTypes;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutDocumentInfo;
import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ixlevan.android.faxout.FaxOutRunnable;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.faxout.OutBoxViewRecipientsActivity;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.DropDownItem;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.ListFormatter;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.SyncStatus;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.accessibility.ListAccessibility;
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
 * Serves two setups. initView(false) builds only the document list, while initView(true) also
 * builds the draft, outbox and edit lists and the drop-down filter.
 */
public class BaseDocumentsFragment extends RCFragment
{

    private static final String TAG = "[RC]FaxOutChooseFilesActivity";

    /**
     * The host activity must implement ActivityCallbacks, or the cast throws ClassCastException
     * while the fragment is attaching.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activityCallbacks = (ActivityCallbacks) activity;
    }

    /**
     * Built from the activity in onCreate. onCreateView and initView both inflate with it instead
     * of the inflater the framework passes in.
     */
    private LayoutInflater inflater;

    /**
     * Starts the sync service binding and registers every content observer before any view exists,
     * and onDestroy undoes each of these. The mailbox id is read once here, so the outbox,
     * attachment and extension URIs stay tied to the mailbox that was current when the fragment
     * was created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(activity);

        // Binds through the application context, and onDestroy unbinds on that same context.
        // BIND_AUTO_CREATE starts the service if it is not already running.
        BaseDocumentsFragment.this.activity.getApplicationContext().bindService(new Intent(BaseDocumentsFragment.this.activity, LocalSyncService.class),
                mSyncServiceConnection, Context.BIND_AUTO_CREATE);

        // Each observer gets a Handler created here, on the thread that runs onCreate. onChange,
        // and the refresh it triggers, is therefore delivered on that thread's looper and not on a
        // binder thread.
        outboxObserver = new OutboxObserver(new Handler());
		long currentMailboxId = UserSettings.getInstance().getCurrentMailboxId();
		// The mailbox URI is registered with notifyForDescendants false, so only a change reported
		// on exactly this URI fires. The message URIs below pass true, so they also fire for paths
		// beneath them.
		activity.getContentResolver().registerContentObserver(
				UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId), 
				false, outboxObserver);
		
		activity.getContentResolver().registerContentObserver(
				UriHelper.buildMessageUri("delete_outbox_by_outbox_id"), 
				true, outboxObserver);
		
		activity.getContentResolver().registerContentObserver(
				UriHelper.buildMessageUri("save_outbox_att_tophone"), 
				true, outboxObserver);

		activity.getContentResolver().registerContentObserver(
				UriHelper.buildProviderUri("outbox_to_phone"),
				true, outboxObserver);

		
		documentObserver = new DocumentObserver(new Handler());
		activity.getContentResolver().registerContentObserver(
				UriHelper.buildProviderUriForMailbox("attachment", currentMailboxId), 
				false, documentObserver);
		
		activity.getContentResolver().registerContentObserver(
				UriHelper.buildMessageUri("delete_attachment_by_att_id"), 
				true, documentObserver);
		
		// Drafts are read from the outbox data, so the draft observer listens on the same outbox
		// URIs as outboxObserver. One outbox change therefore refreshes both lists.
		draftObserver = new DraftObserver(new Handler());
		activity.getContentResolver().registerContentObserver(
				UriHelper.buildMessageUri("delete_outbox_by_outbox_id"), 
				true, draftObserver);
		
		activity.getContentResolver().registerContentObserver(
				UriHelper.buildMessageUri("save_outbox_att_tophone"),
				true, draftObserver);
		
		activity.getContentResolver().registerContentObserver(
		        UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId),
                false, draftObserver);

		// A change to extensions refreshes no list. ExtensionObserver only asks the sync service
		// to sync the outbox again.
		extensionObserver = new ExtensionObserver(new Handler());
		activity.getContentResolver().registerContentObserver(
		        UriHelper.buildProviderUriForMailbox("extensions", currentMailboxId),
		        false, extensionObserver);
    }

    /**
     * Root view stored by onViewCreated. initView finds every child view through it, so initView
     * has to run after onViewCreated.
     */
    private View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to container itself.
        return this.inflater.inflate(R.layout.fax_out_documents_layout_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        this.fragmentView = view;
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Handles the return from the PDF preview, which openDocumentPreview starts with request code
     * 1. A result of -100 carries, in the "position" extra, the adapter index that was passed as
     * filePosition, and the document at that index is deleted. If the extra is missing, the
     * default of -1 leaves everything unchanged.
     */
    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult2(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == -100)
        {
            int filePosition = data.getIntExtra("position", -1);
            if (filePosition != -1)
            {
                FaxOutDocumentInfo item = FaxOutUtils.toDocumentItem((Cursor) documentAdapter.getItem(filePosition));
                if (item != null)
                {
                    deleteDocument(item.filePath, item.mimeType);
                }
            }
        }
    }


    /**
     * Only the ordinals are used, because mode holds them as an int: NONE=0, RC_DOCUMENT=1,
     * RC_DOCUMENT_EDIT=2, DRAFT=3, DRAFT_EDIT=4, OUTBOX=5. Reordering these constants changes the
     * meaning of every comparison against mode.
     */
    protected enum DocumentFilter
    {
        NONE, RC_DOCUMENT, RC_DOCUMENT_EDIT, DRAFT, DRAFT_EDIT, OUTBOX
    }

    /**
     * Set by the service connection once bound, and cleared on disconnect and in onDestroy. Every
     * caller outside onServiceConnected checks it for null before use.
     */
    private LocalSyncService.LocalSyncBinder mSyncBinder;

    /**
     * Edit lists that are shown only in the two *_EDIT modes. initView finds them only when the
     * filter is enabled.
     */
    ListView fileEditListView, draftEditListView;

    View deleteMenuLayout;

    private OutboxAdapter outboxAdapter;

    private DocumentAdapter documentAdapter;

    private DocumentAdapter draftAdapter;

    /**
     * A single worker thread, so outbox deletions queued by the list's delete confirm and by the
     * delete dialog run one after another, off the UI thread. onDestroy shuts it down.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    Button deleteButton;

    View documentHeaderLayout;

    private DocumentObserver documentObserver;

    private DraftObserver draftObserver;

    private OutboxObserver outboxObserver;

    private ExtensionObserver extensionObserver;

    /**
     * Removable list views for documents and the outbox. The document list carries a header view,
     * so its click and menu positions run one ahead of adapter indexes.
     */
    RCMListView fileListView, outboxListView;

    /**
     * One empty-state text shared by all modes. This is why each update*View method sets both its
     * visibility and its text.
     */
    TextView noContentView;

    private RCMListView draftListView;

    RCTitleBarWithDropDownFilter titleBarWithFilter;
    /**
     * The latest cursors given to the adapters. CursorAdapter.changeCursor closes the cursor it
     * replaces, so these fields hold the only open ones, and onDestroy has to close them.
     */
    private Cursor mDocumentCursor;
    private Cursor mDraftCursor;
    private Cursor mOutboxCursor;
    /**
     * Copied from initView's argument. When false, the draft and outbox views, their adapters and
     * the title-bar filter are never created, and onResume skips refreshing them.
     */
    private boolean mFilterEnabled;
    /**
     * Kept so that onResume can refresh the app chooser if it is still showing when the screen
     * comes back.
     */
    private OpenModeAppListDialog mOpenModeDialog;

    /**
     * On connect, asks the service to sync the outbox of the current mailbox straight away. Any
     * throwable is logged, so a failed sync does not escape the binding callback.
     */
    private ServiceConnection mSyncServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mSyncBinder = (LocalSyncService.LocalSyncBinder) service;
            try
            {
                mSyncBinder.syncOutbox(UserSettings.getInstanceFor(mSyncBinder.getService()).getCurrentMailboxId());
            }
            catch (Throwable e)
            {
                ReleaseLogger.errorWithException(TAG, "onServiceConnected() call sync failed: ", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Cleared so that onResume and ExtensionObserver stop calling the binder until the
            // next connection arrives.
            mSyncBinder = null;
            Logger2.debug(TAG, "Sync service disconnected.");
        }
    };


    /**
     * Builds the three drop-down entries. The values 0, 1 and 2 given to the items match the cases
     * 0, 1 and 2 in restoreFilterMode. The outbox entry gets the unread outbox count as it stands
     * when the list is built.
     */
    private ArrayList<DropDownItem> buildDropDownItems()
    {
        ArrayList<DropDownItem> allItems = new ArrayList<DropDownItem>();
        allItems.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.fax_out_documents), 0, 0));
        allItems.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.fax_out_drafts), 1, 0));
        allItems.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.outbox), 2, FaxOutUtils.getUnreadOutBoxItemCount(activity)));
        return allItems;
    }

    /**
     * Holds the current DocumentFilter ordinal and starts at RC_DOCUMENT (1). Title-bar filter
     * modes (0 documents, 1 drafts, 2 outbox) are a separate numbering: saveFilterMode stores the
     * title-bar value, not this field.
     */
    int mode = DocumentFilter.RC_DOCUMENT.ordinal();


    /**
     * In the filtered modes, position 0 is the header added in initView and is ignored. Any other
     * position maps to adapter index position - 1. For example, a tap on the third document
     * arrives as position 3 and reads adapter item 2.
     */
    private AdapterView.OnItemClickListener documentItemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // Without a filter the list has no header row
            if (mode == DocumentFilter.NONE.ordinal())
                position++;
            if (position == 0)
            {
                return;
            }

            // Storage is checked before any file is touched, so an unmounted card gets its own
            // dialog instead of "file not found".
            if (!FileUtils.isStorageMounted())
            {
                FaxOutDialogs.showSdCardUnavailable(activity);
                return;
            }

            // Errors from the cursor or the file lookup are logged and the tap is dropped, instead
            // of crashing the list.
            try
            {
                Cursor cursor = (Cursor) documentAdapter.getItem(position - 1);
                if (cursor != null)
                {
                    FaxOutDocumentInfo item = FaxOutUtils.toDocumentItem(cursor);
                    if (item != null)
                    {
                        Intent intent = null;
                        File file = new File(item.mimeType);
                        if (!file.exists())
                        {
                            showFileNotFound(item.filePath);
                            return;
                        }

                        if (mode == DocumentFilter.NONE.ordinal())
                        {
                            intent = new Intent();
                            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_ADD_DOCUMENT", item.filePath);
                        } else if (mode == DocumentFilter.RC_DOCUMENT.ordinal())
                        {
                            // With the filter on, a tap opens the preview. Without it, a tap goes
                            // straight to sending a fax with the file.
                            if (mFilterEnabled)
                            {
                                // Passes the adapter index, so that the preview can hand it back
                                // to onActivityResult2 for a delete.
                                openDocumentPreview(item.filePath, item.mimeType, item.fileName, position - 1);
                            } else
                            {
                                sendFaxFromDocument(item.filePath, item.mimeType);
                            }

                        }
                    }
                }
            } catch (Throwable e)
            {
                ReleaseLogger.error(TAG, " onListItemClick error: " + e.getMessage());
            }
        }
    };

    /**
     * The draft list has no header, so position is used directly as the adapter index. Column 1
     * holds the outbox id. A draft opens FaxOutMainActivity through the draft action with that id,
     * but only while mode is DRAFT.
     */
    private AdapterView.OnItemClickListener draftItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            try
            {
                Cursor cursor = (Cursor) draftAdapter.getItem(position);
                if (cursor == null)
                {
                    Logger2.error(TAG, "Start to fax out main activity failed, because cursor is null.");
                } else
                {
                    String outboxId = cursor.getString(1);
                    if (TextUtils.isEmpty(outboxId))
                    {
                        Logger2.error(TAG, "Start to fax out main activity failed, because outboxId is null or empty.");
                    } else
                    {
                        if (mode == DocumentFilter.DRAFT.ordinal())
                        {
                            FlurryEvents.logEventWithDefaults("Fax draft opened");
                            Intent i = new Intent("com.ixlevan.android.intent.action.ACTION_DRAFT_TO_FAX_OUT");
                            i.putExtra("com.ixlevan.android.intent.extra.EXTRA_DRAFT_TO_FAX_OUT_OUTBOX_ID", outboxId);
                            i.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES", "Send Fax from Drafts");
                            i.setClass(activity, FaxOutMainActivity.class);
                            activity.startActivity(i);
                        }
                    }
                }
            } catch (Throwable e)
            {
                ReleaseLogger.error(TAG, " onListItemClick error: " + e.getMessage());
            }
        }
    };

    /**
     * Leaves edit mode on every list and re-queries documents; with the filter on, it also
     * re-queries drafts and the outbox before showing the views for the current mode.
     * documentAdapter is used without a null check, so initView has to run before the first
     * resume.
     */
    @Override
    public void onResume()
    {
        Logger3.warn(TAG, "onResume()");
        super.onResume();

        setListsEditing(false);
        mDocumentCursor = FaxOutDAO.getDocumentCursor(activity);
        // Update Documents
        documentAdapter.changeCursor(mDocumentCursor);

        if (mFilterEnabled)
        {
            if (mode == DocumentFilter.DRAFT.ordinal())
                draftListView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mDraftCursor = FaxOutDAO.getDraftCursor(activity);
                        if (draftAdapter != null)
                            draftAdapter.changeCursor(mDraftCursor);
                        if (mode == DocumentFilter.DRAFT.ordinal())
                            updateDraftsView();
                    }
                }, 1000);

            // Update Outbox
            mOutboxCursor = FaxOutDAO.getOutboxCursor(activity);
            if (outboxAdapter != null)
                outboxAdapter.changeCursor(mOutboxCursor);
            // Resuming also asks the service to sync the outbox. Until the connection arrives the
            // binder is null, and onServiceConnected performs the first sync instead.
            if (mSyncBinder != null)
            {
                try
                {
                    mSyncBinder.syncOutbox(UserSettings.getInstance().getCurrentMailboxId());
                }
                catch (Throwable e)
                {
                    Logger3.errorWithStack(TAG, "onResume() call sync failed: ", e);
                }
            }
        }
        updateViewsForMode(mode);

        if (mOpenModeDialog != null && mOpenModeDialog.isShowing())
        {
            mOpenModeDialog.refresh(true, true);
        }
    }

    @Override
    public void onRestoreState(Bundle savedState)
    {
        super.onRestoreState(savedState);
        saveFilterMode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Preferences file and key under which saveFilterMode stores the title bar's filter mode (0 to
     * 2), not the mode field.
     */
    protected static final String FAX_TITLE_SHARED_PREFERENCE = "com.ixlevan.android.contacts.documents";

    protected static final String FAX_TITLE_MODE = "mode";

    /**
     * Does nothing without a filtered title bar. While a logout is starting nothing is written, so
     * the last saved choice is kept. apply() writes in the background without blocking the caller.
     */
    private void saveFilterMode()
    {
        if (titleBarWithFilter == null)
        {
            return;
        }
        if (!GeneralSettings.getInstance().isLogoutStart())
        {
            activity.getSharedPreferences(FAX_TITLE_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
                    .putInt(FAX_TITLE_MODE, currentFilterMode()).apply();
        }
    }

    /**
     * Reads the saved filter mode, where -1 means nothing is stored. It sets the title bar to that
     * mode and shows the matching list. For example, a stored 1 selects the drafts filter and
     * calls showDrafts, which sets mode to DRAFT (3). Any stored value other than 0, 1 or 2 only
     * sets the title bar.
     */
    void restoreFilterMode()
    {
        int mode = activity.getSharedPreferences(FAX_TITLE_SHARED_PREFERENCE, Context.MODE_PRIVATE)
                .getInt(FAX_TITLE_MODE, -1);
        if (mode == -1 || titleBarWithFilter == null)
        {
            return;
        }
        titleBarWithFilter.setFilterMode(mode);
        switch (mode)
        {
            case 0:
                showDocuments();
                break;
            case 1:
                showDrafts();
                break;
            case 2:
                showOutbox();
                break;
            default:
                break;
        }
    }

    /**
     * Leaving the screen while the outbox is shown cancels the fax-out notifications, just as
     * updateViewsForMode does on entering the outbox.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (mode == DocumentFilter.OUTBOX.ordinal())
        {
            FaxOutUtils.cancelNotifications(activity);
        }
    }

    /**
     * Undoes the setup: stops the executor, releases the title bar, unregisters all four
     * observers, closes the three cursors and unbinds the service. Each observer field is set to
     * null after it is unregistered, so a repeated call skips it.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // shutdown() accepts no new deletes but lets one already queued run to the end. Its
        // handler holds the fragment only weakly, so a late result cannot keep the fragment alive.
        mExecutor.shutdown();
        if (titleBarWithFilter != null)
        {
            titleBarWithFilter.release();
        }

        if (documentAdapter != null)
        {
            documentAdapter = null;
        }

        if (documentObserver != null)
        {
            activity.getContentResolver().unregisterContentObserver(documentObserver);
            documentObserver = null;
        }


        if (draftObserver != null)
        {
            activity.getContentResolver().unregisterContentObserver(draftObserver);
            draftObserver = null;
        }

        if (outboxObserver != null)
        {
            activity.getContentResolver().unregisterContentObserver(outboxObserver);
            outboxObserver = null;
        }

        if (extensionObserver != null)
        {
            activity.getContentResolver().unregisterContentObserver(extensionObserver);
            extensionObserver = null;
        }

        if (mDocumentCursor != null && !mDocumentCursor.isClosed())
        {
            mDocumentCursor.close();
        }
        if (mDraftCursor != null && !mDraftCursor.isClosed())
        {
            mDraftCursor.close();
        }
        if (mOutboxCursor != null && !mOutboxCursor.isClosed())
        {
            mOutboxCursor.close();
        }
        try
        {
            // Unbinding happens whenever the binding was requested, connected or not. The
            // connection is cleared afterwards, so it is never unbound twice.
            if (mSyncServiceConnection != null)
            {
                activity.getApplicationContext().unbindService(mSyncServiceConnection);
                mSyncBinder = null;
                mSyncServiceConnection = null;
            }
        } catch (Throwable e)
        {
            ReleaseLogger.error(TAG, "onDestroy() error: " + e.getMessage());
        }
    }

    /**
     * Returns true, which consumes back, whenever any of the three lists reports that it is
     * editing. Only when none is editing does RCFragment decide.
     */
    @Override
    public boolean canGoBack()
    {
        if (fileListView != null && fileListView.isEditing())
        {
            fileListView.setEditing(true);
        } else if (draftListView != null && draftListView.isEditing())
        {
            draftListView.setEditing(true);
        } else if (outboxListView != null && outboxListView.isEditing())
        {
            outboxListView.setEditing(true);
        } else
        {
            return super.canGoBack();
        }
        return true;
    }

    /**
     * The null checks let this run in the unfiltered setup, where the draft and outbox lists are
     * never created.
     */
    void setListsEditing(boolean editing)
    {
        if (fileListView != null)
        {
            fileListView.setEditing(editing);
        }
        if (draftListView != null)
        {
            draftListView.setEditing(editing);
        }
        if (outboxListView != null)
        {
            outboxListView.setEditing(editing);
        }
    }

    /**
     * Saves the filter choice every time the screen stops, so that the next initView can restore
     * it.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        saveFilterMode();
    }

    /**
     * Each show method leaves edit mode, sets mode and updates visibility. Documents re-query
     * their cursor, drafts only redraw the existing adapter, and the outbox marks itself read in
     * the background.
     */
    void showDocuments()
    {
        setListsEditing(false);
        mode = DocumentFilter.RC_DOCUMENT.ordinal();
        refreshDocuments();
        FlurryEvents.logEventWithNamedParam("Documents Filter", "Filter", "Documents");
        updateViewsForMode(mode);
    }

    /**
     * Uses draftAdapter without a null check, so it relies on initView having run with the filter
     * on.
     */
    void showDrafts()
    {
        setListsEditing(false);
        FlurryEvents.logEventWithNamedParam("Documents Filter", "Filter", "Drafts");
        mode = DocumentFilter.DRAFT.ordinal();
        updateViewsForMode(mode);
        draftAdapter.notifyDataSetChanged();
    }

    /**
     * Marking the outbox read happens off the UI thread, in loadOutboxInBackground.
     */
    void showOutbox()
    {
        FlurryEvents.logEventWithNamedParam("Documents Filter", "Filter", "Outbox");
        setListsEditing(false);
        mode = DocumentFilter.OUTBOX.ordinal();
        updateViewsForMode(mode);
        loadOutboxInBackground();
    }

    /**
     * Needs titleBarWithFilter to be set. saveFilterMode checks for that before calling.
     */
    private int currentFilterMode()
    {
        return titleBarWithFilter.getFilterMode();
    }

    /**
     * View holder that newView stores in each outbox row's tag, so bindView can skip repeated
     * findViewById calls.
     */
    static class OutboxViewHolder
    {
        NameTextView nameView;
        TextView dateView;
        ImageView typeView;
        ImageView itemIconView;
        ImageView loadingView;
    }

    /**
     * Binds outbox rows from cursor columns 1 (outbox id), 3 (send status) and 4 (date). Recipient
     * names come from a cache in the adapter, keyed by outbox id.
     */
    protected class OutboxAdapter extends ResourceCursorAdapter
    {
        public OutboxAdapter()
        {
            super(activity, R.layout.outbox_item_layout, mOutboxCursor);
        }


        /**
         * The recipient cache is emptied for each new cursor, so recipients are read again after
         * the data changes, not served from old entries.
         */
        @Override
        public void changeCursor(Cursor cursor)
        {
            super.changeCursor(cursor);
            recipientCache.clear();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = super.newView(context, cursor, parent);
            OutboxViewHolder holder = new OutboxViewHolder();
            holder.nameView = (NameTextView) view.findViewById(R.id.outbox_name);
            holder.typeView = (ImageView) view.findViewById(R.id.outbox_type);
            holder.dateView = (TextView) view.findViewById(R.id.outbox_date);
            holder.itemIconView = (ImageView) view.findViewById(R.id.outbox_item_icon);
            holder.loadingView = (ImageView) view.findViewById(R.id.send_loading);

            view.setTag(holder);
            return view;
        }

        /**
         * A row with no recipients or no id is only logged and is not bound. Status 4 gets the
         * failed name color and every other status the normal color; both are set explicitly
         * because rows are reused for different entries.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            if (cursor == null)
            {
                Logger2.debug(TAG, "cursor is null");
                return;
            }
            String outboxId = cursor.getString(1);
            int sendStatus = cursor.getInt(3);
            long date = cursor.getLong(4);
            ArrayList<String> recipients = getRecipients(outboxId);
            if (recipients == null || recipients.isEmpty() || TextUtils.isEmpty(outboxId))
            {
                Logger2.error(TAG, "the recipient is invalid");
                return;
            }
            OutboxViewHolder holder = (OutboxViewHolder) view.getTag();
            if (sendStatus == 4)
            {
                holder.nameView.setTextColor(getResources().getColor(R.color.outbox_failed_color));
            } else
            {
                holder.nameView.setTextColor(getResources().getColor(R.color.fax_out_document_name_color));
            }
            // recipient

            holder.nameView.setNameList(recipients);

            // Date
            holder.dateView.setText(TimeFormatUtils.formatRelativeTime(date));
            // outbox type
            final String tempOutboxId = outboxId;
            // The click listener below captures tempOutboxId, so each row opens the recipients of
            // the id it was last bound to.
            updateOutboxIcon(sendStatus, holder.typeView, holder.loadingView);

            g.a(holder.itemIconView, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent i = new Intent(activity, OutBoxViewRecipientsActivity.class);
                    i.putExtra("com.ixlevan.android.intent.extra.event_detail_flurry_event_name", "Documents -> Outbox -> Right Arrow Icon");
                    i.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_OUTBOX_ID", tempOutboxId);
                    startActivity(i);
                }
            });

            // The accessibility text is the outbox label followed by all recipient names joined by
            // ListFormatter.
            holder.nameView.setContentDescription(getString(R.string.accessibility_document_item_outbox)
                    + ", " + ListFormatter.join(recipients));

            holder.itemIconView.setContentDescription(getString(R.string.accessibility_message_more_info));
        }

        /**
         * Filled on demand by getRecipients and cleared in changeCursor. resendFax also reads it
         * directly to count recipients.
         */
        private HashMap<String, ArrayList<String>> recipientCache = new HashMap<String, ArrayList<String>>();

        /**
         * Calls getRecipientNames only on the first request for an id, and later binds get the
         * same list object back. containsKey is used so that a cached empty list still counts as a
         * hit and does not trigger a new query.
         */
        private ArrayList<String> getRecipients(String recordId)
        {
            ArrayList<String> recipients;
            if (!recipientCache.containsKey(recordId))
            {
                recipients = getRecipientNames(recordId);
                recipientCache.put(recordId, recipients);
            } else
            {
                recipients = recipientCache.get(recordId);
            }

            return recipients;
        }
    }

    /**
     * View holder for document and draft rows. Both kinds share one layout, and only some fields
     * are shown for each kind.
     */
    static class DocumentViewHolder
    {
        TextView nameView;
        NameTextView draftNameView;
        ImageView typeView;
        TextView sizeView;
        TextView dateView;
        TextView draftDateView;
        RelativeLayout documentLayout;
    }

    /**
     * Re-queries documents and swaps in the new cursor. The empty-state views are touched only
     * while documents are on screen, because noContentView is shared and would otherwise show the
     * wrong message in another mode. The list is made removable again afterwards.
     */
    void refreshDocuments()
    {
        mDocumentCursor = FaxOutDAO.getDocumentCursor(activity);
        if (documentAdapter != null)
            documentAdapter.changeCursor(mDocumentCursor);
        if (mode == DocumentFilter.RC_DOCUMENT.ordinal())
            updateDocumentsView();

        if (fileListView != null)
        {
            fileListView.setRemoveable(true);
        }
    }

    /**
     * A null or zero-row cursor counts as empty. getCount is never negative, so the <= test only
     * matters at 0.
     */
    boolean isDocumentsEmpty()
    {
        return (mDocumentCursor == null || mDocumentCursor.getCount() <= 0);
    }

    /**
     * Same steps as refreshDocuments, applied to drafts. setRemoveable runs even while drafts are
     * hidden.
     */
    void refreshDrafts()
    {
        mDraftCursor = FaxOutDAO.getDraftCursor(activity);
        if (draftAdapter != null)
            draftAdapter.changeCursor(mDraftCursor);
        if (mode == DocumentFilter.DRAFT.ordinal())
            updateDraftsView();

        if (draftListView != null)
        {
            draftListView.setRemoveable(true);
        }
    }

    boolean isDraftsEmpty()
    {
        return (mDraftCursor == null || mDraftCursor.getCount() <= 0);
    }

    /**
     * Called by OutboxObserver and after a successful delete. There is no setRemoveable here
     * because initView sets it once for the outbox list.
     */
    private void refreshOutbox()
    {
        mOutboxCursor = FaxOutDAO.getOutboxCursor(activity);
        if (outboxAdapter != null)
            outboxAdapter.changeCursor(mOutboxCursor);
        if (mode == DocumentFilter.OUTBOX.ordinal())
            updateOutboxView();
    }

    private boolean isOutboxEmpty()
    {
        return (mOutboxCursor == null || mOutboxCursor.getCount() <= 0);
    }

    /**
     * Shows the title bar's first right image only when there are documents, and swaps between the
     * list and the empty text. It uses fileListView and noContentView, so initView must have run.
     */
    private void updateDocumentsView()
    {
        titleBar.setRightFirstImageResVisiblility(!isDocumentsEmpty() ? View.VISIBLE : View.GONE);
        fileListView.setVisibility(isDocumentsEmpty() ? View.GONE : View.VISIBLE);
        noContentView.setVisibility(isDocumentsEmpty() ? View.VISIBLE : View.GONE);
        noContentView.setText(R.string.no_documents);
    }

    private void updateDraftsView()
    {
        titleBar.setRightFirstImageResVisiblility(!isDraftsEmpty() ? View.VISIBLE : View.GONE);
        draftListView.setVisibility(isDraftsEmpty() ? View.GONE : View.VISIBLE);
        noContentView.setVisibility(isDraftsEmpty() ? View.VISIBLE : View.GONE);
        noContentView.setText(R.string.no_drafts);
    }

    /**
     * The outbox hides the title bar's first right image whether it is empty or not.
     */
    private void updateOutboxView()
    {
        titleBar.setRightFirstImageResVisiblility(View.GONE);
        outboxListView.setVisibility(isOutboxEmpty() ? View.GONE : View.VISIBLE);
        noContentView.setVisibility(isOutboxEmpty() ? View.VISIBLE : View.GONE);
        noContentView.setText(R.string.outbox_no_content);

    }

    /**
     * One row layout serves both documents and drafts. draftMode fixes, at construction, which
     * cursor field the adapter starts with and which sub-views each row shows. The chosen cursor
     * field has to be filled before construction, which initView does.
     */
    protected class DocumentAdapter extends ResourceCursorAdapter
    {
        public DocumentAdapter(boolean draftMode)
        {
            super(activity,
                    R.layout.fax_out_documents_item,
                    draftMode ? mDraftCursor : mDocumentCursor);
            this.draftMode = draftMode;
        }

        /**
         * Clears the recipient cache on each new cursor, as OutboxAdapter does. Only draft rows
         * read the cache.
         */
        @Override
        public void changeCursor(Cursor cursor)
        {
            super.changeCursor(cursor);
            recipientCache.clear();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = super.newView(context, cursor, parent);
            DocumentViewHolder holder = new DocumentViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.document_name);
            holder.typeView = (ImageView) view.findViewById(R.id.document_type);
            holder.sizeView = (TextView) view.findViewById(R.id.document_size);
            holder.dateView = (TextView) view.findViewById(R.id.document_date);
            holder.draftNameView = (NameTextView) view.findViewById(R.id.draft_name);
            holder.draftDateView = (TextView) view.findViewById(R.id.draft_date);
            holder.documentLayout = (RelativeLayout) view.findViewById(R.id.document_relative);

            // Visibility is set once per new row. Recycled rows come from the same adapter, so
            // their draftMode never changes.
            if (draftMode)
            {
                holder.documentLayout.setVisibility(View.GONE);
                holder.draftNameView.setVisibility(View.VISIBLE);
                holder.draftDateView.setVisibility(View.VISIBLE);
            } else
            {
                holder.draftNameView.setVisibility(View.GONE);
                holder.draftDateView.setVisibility(View.GONE);
                holder.documentLayout.setVisibility(View.VISIBLE);
            }

            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            if (cursor == null)
            {
                Logger2.error(TAG, "cursor is null");
                return;
            }
            DocumentViewHolder holder = (DocumentViewHolder) view.getTag();
            // Drafts read the same columns as outbox rows: 1 is the id, 3 the send status and 4
            // the date.
            if (draftMode)
            {
                String outboxId = cursor.getString(1);
                int sendStatus = cursor.getInt(3);
                long date = cursor.getLong(4);

                // Only rows with send status 1 are filled in. Any other status returns before a
                // view is set.
                if (sendStatus != 1)
                    return;

                // The placeholder is added to the cached list itself, so it stays until
                // changeCursor clears the cache. For example, a cached empty list becomes [no
                // recipient], and a list holding one blank name becomes [no recipient, ""]. On
                // later binds neither branch runs again, since the list is then either one
                // non-empty name or two entries.
                ArrayList<String> recipients = getRecipients(outboxId);
                if (recipients.isEmpty())
                {
                    recipients.add(getResources().getString(R.string.no_recipient));
                } else if (recipients.size() == 1 && TextUtils.isEmpty(recipients.get(0)))
                {
                    recipients.add(0, getResources().getString(R.string.no_recipient));
                }
                holder.draftNameView.setNameList(recipients);
                holder.typeView.setImageResource(R.drawable.icon_fax_file_draft);

                // Date
                holder.draftDateView.setText(TimeFormatUtils.formatRelativeTime(date));

                holder.draftNameView.setContentDescription(getString(R.string.accessibility_document_item_draft)
                        + ", " + ListFormatter.join(recipients));
            } else
            {
                // Document rows are filled from the FaxOutDocumentInfo built from the cursor. If
                // that comes back null, the row's views keep whatever they showed before.
                FaxOutDocumentInfo item = FaxOutUtils.toDocumentItem(cursor);
                if (item != null)
                {
                    holder.nameView.setText(item.fileName);
                    // The icon is looked up by item.fileKind and falls back to the default icon
                    // when there is no entry.
                    int imageRes = FaxFileTypes.iconResources.get(item.fileKind, R.drawable.icon_fax_file_default);
                    holder.typeView.setImageResource(imageRes);
                    // The size column is formatted from item.fileSize.
                    holder.sizeView.setText(FaxOutUtils.formatFileSize(context, item.fileSize));
                    holder.sizeView.setVisibility(View.VISIBLE);
                    // Date
                    holder.dateView.setText(TimeFormatUtils.formatRelativeTime(item.modifiedTime));
                }
            }
        }

        /**
         * Set by the constructor. The false initializer runs before the constructor body, so it
         * never overrides the argument.
         */
        private boolean draftMode = false;

        private HashMap<String, ArrayList<String>> recipientCache = new HashMap<String, ArrayList<String>>();

        private ArrayList<String> getRecipients(String recordId)
        {
            ArrayList<String> recipients;
            if (!recipientCache.containsKey(recordId))
            {
                recipients = getRecipientNames(recordId);
                recipientCache.put(recordId, recipients);
            } else
            {
                recipients = recipientCache.get(recordId);
            }

            return recipients;
        }
    }

    /**
     * Turns removal back on for the document list only. The null check lets it run before
     * initView.
     */
    void setRemovable()
    {
        if (fileListView != null)
        {
            fileListView.setRemoveable(true);
        }
    }

    /**
     * Finds every view through fragmentView and builds the adapters, so it needs onViewCreated to
     * have run. The document list always gets its header, its remove listener and its click
     * handling. With filterEnanled true it also sets up the drop-down, the outbox, draft and edit
     * lists, and their adapters. It ends by restoring the saved filter, which switches mode and
     * views if a choice was stored.
     */
    void initView(boolean filterEnanled)
    {
        Logger3.warn(TAG, "initView(boolean)");
        mFilterEnabled = filterEnanled;
        noContentView = (TextView) fragmentView.findViewById(R.id.faxout_no_content_view);
        fileListView = (RCMListView) fragmentView.findViewById(R.id.fax_out_files_listview);
        ListAccessibility.attachAccessibility(fileListView);
        fileListView.setRemoveable(true);
        fileListView.setRemoveListener(new RCMListView.RemoveListener()
        {
            @Override
            public void onRemove(int which)
            {
                deleteDocumentAt(which);
            }
        });
        View header = inflater.inflate(R.layout.importing_header_layout, null);
        documentHeaderLayout = header.findViewById(R.id.document_header_layout);

        // Passing false for isSelectable keeps the header from being clicked as an item, but the
        // header still takes position 0. That is why the listeners and menus subtract 1.
        fileListView.addHeaderView(header, null, false);
        AndroidVersion.attachTo(fileListView, TAG);

        // The import header stays hidden until something else shows it.
        documentHeaderLayout.setVisibility(View.GONE);

        titleBar = (RCMainTitleBar) fragmentView.findViewById(R.id.header);
        titleBar.setCurrentScreenName("Documents");
        if (mFilterEnabled)
        {
            titleBarWithFilter = (RCTitleBarWithDropDownFilter) titleBar;
            titleBarWithFilter.setBanner(banner);
            titleBarWithFilter.setDropDownItemList(buildDropDownItems());
            // Outbox list view
            outboxListView = (RCMListView) fragmentView.findViewById(R.id.fax_out_outbox_listview);
            ListAccessibility.attachAccessibility(outboxListView);

            outboxListView.setVisibility(View.GONE);
            outboxListView.setRemoveable(true);
            // Nothing happens on remove for outbox rows. The delete confirm listener below handles
            // outbox deletes: it checks the send status first and removes the row only after the
            // store delete succeeds.
            outboxListView.setRemoveListener(new RCMListView.RemoveListener()
            {
                @Override
                public void onRemove(int which)
                {

                }
            });
            outboxListView.setDelConfirmListener(new RCMListView.DelConfirmListener()
            {
                @Override
                public void onDelConfirm(View v, final int position)
                {
                    String outboxId = ((Cursor) outboxAdapter.getItem(position)).getString(1);

                    int sendStatus = FaxOutDAO.getSendStatus(activity, outboxId);
                    FlurryEvents.logEventWithDefaults("Outbox Delete");
                    if (sendStatus == FaxOutDAO.ResultCode.GET_SENDSTATUS_FAILED.getCode())
                    {
                        FaxOutDialogs.showDeleteFailed(activity);
                        outboxListView.setEditing(true);
                    } else if (sendStatus == 3)
                    {
                        if (!NetworkUtils.isNetworkAvailable())
                            FaxOutDialogs.showDeleteFailed(activity);
                        else
                            FaxOutDialogs.showDeleteSendingFailed(activity);
                        outboxListView.setEditing(true);
                    } else
                    {
                        activity.showDialog(31);
                        final String msgId = outboxId;
                        final DeleteHandler handler = new DeleteHandler(BaseDocumentsFragment.this);
                        // Both outcomes are posted to the handler 500 ms late. The handler was
                        // created on this thread, so handleMessage runs here too. On success the
                        // row position goes in arg1, so the handler can remove that row.
                        mExecutor.execute(new Runnable()
                        {
                            @Override
                            public void run()

                            {
                                if (!FaxOutDAO.deleteOutbox(activity, msgId))
                                {
                                    Message m = handler.obtainMessage(-200);
                                    handler.sendMessageDelayed(m, 500L);
                                } else
                                {
                                    Message m = handler.obtainMessage(-100);
                                    m.arg1 = position;
                                    handler.sendMessageDelayed(m, 500L);
                                }
                            }
                        });
                    }
                }

            });
            AndroidVersion.attachTo(outboxListView, TAG);

            draftListView = (RCMListView) fragmentView.findViewById(R.id.fax_out_drafts_listview);

            ListAccessibility.attachAccessibility(draftListView);

            draftListView.setRemoveable(true);

            draftListView.setRemoveListener(new RCMListView.RemoveListener()
            {

                @Override
                public void onRemove(int which)
                {
                    deleteDraftAt(which);
                }
            });

            draftListView.setVisibility(View.GONE);
            AndroidVersion.attachTo(draftListView, TAG);

            draftEditListView = (ListView) fragmentView.findViewById(R.id.fax_out_drafts_edit_listview);

            draftEditListView.setVisibility(View.GONE);
            AndroidVersion.attachTo(draftEditListView, TAG);

            fileEditListView = (ListView) fragmentView.findViewById(R.id.fax_out_files_edit_listview);

            fileEditListView.setVisibility(View.GONE);
            AndroidVersion.attachTo(fileEditListView, TAG);

            deleteMenuLayout = fragmentView.findViewById(R.id.document_menu_layout_delete);
            deleteMenuLayout.setVisibility(View.GONE);
            deleteButton = (Button) (fragmentView.findViewById(R.id.messages_delete_btn));

            g.a(draftListView, draftItemClickListener);
            // The cursors are queried before the adapters are built because the adapter
            // constructors read these fields.
            mDraftCursor = FaxOutDAO.getDraftCursor(activity);
            draftAdapter = new DocumentAdapter(true);
            draftListView.setAdapter(draftAdapter);

            mOutboxCursor = FaxOutDAO.getOutboxCursor(activity);
            outboxAdapter = new OutboxAdapter();
            outboxListView.setAdapter(outboxAdapter);

        }

        g.a(fileListView, documentItemClickListener);

        fileListView.setVisibility(View.VISIBLE);
        // Document cursor and adapter
        mDocumentCursor = FaxOutDAO.getDocumentCursor(activity);
        documentAdapter = new DocumentAdapter(false);
        fileListView.setAdapter(documentAdapter);
        // Restore the filter selected last time
        restoreFilterMode();
    }

    /**
     * Receives delete results from the executor: -100 means success and -200 failure. It holds the
     * fragment only through a WeakReference, so a pending message does not keep a destroyed
     * fragment alive, and once the fragment is gone the message is dropped. Both paths remove
     * progress dialog 31.
     */
    private static class DeleteHandler extends Handler
    {
        private final WeakReference<BaseDocumentsFragment> fragmentRef;

        public DeleteHandler(BaseDocumentsFragment fragment)
        {
            fragmentRef = new WeakReference<BaseDocumentsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            BaseDocumentsFragment fragment = fragmentRef.get();
            if (fragment != null)
            {
                if (msg.what == -100)
                {
                    fragment.dismissDialog(31);
                    if (fragment.outboxListView != null)
                    {
                        // Removes row msg.arg1 from the list view, then re-queries the outbox so
                        // the adapter matches the store.
                        fragment.outboxListView.removeItem(msg.arg1);
                    }
                    fragment.refreshOutbox();
                } else if (msg.what == -200)
                {
                    // handle delete fail here.
                    fragment.dismissDialog(31);
                    if (fragment.outboxListView != null)
                    {
                        fragment.outboxListView.setEditing(true);
                    }
                    FaxOutDialogs.showDeleteFailed(fragment.activity);
                }
                super.handleMessage(msg);
            }

        }
    }

    /**
     * Rows are reused, so the loading view's animation is stopped and the view hidden first;
     * otherwise a reused row could keep animating. Statuses 2 and 3 show the sending icon with the
     * looping loading animation, 4 shows the missed icon, and any other value shows the sent-out
     * icon.
     */
    private void updateOutboxIcon(int sendStatus, ImageView normalView, ImageView loadingView)
    {
        // Reset
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);

        switch (sendStatus)
        {
            case 2:
            case 3:
                loadingView.setVisibility(View.VISIBLE);
                normalView.setImageResource(R.drawable.icon_outbox_sending_without_loading);
                Animation loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.faxout_send_loading);
                // LinearInterpolator keeps the animation's rate constant through each cycle, with
                // no easing at the ends.
                loadingAnimation.setInterpolator(new LinearInterpolator());
                loadingView.startAnimation(loadingAnimation);
                break;
            case 4:
                normalView.setImageResource(R.drawable.icon_outbox_missed);
                break;
            default:
                normalView.setImageResource(R.drawable.icon_outbox_out);
                break;
        }
    }

    /**
     * Asks for confirmation with a message chosen from the status the context menu saw: 4 gets the
     * failed-fax text and anything else the pending text. On Delete the status is read again and
     * the same rules as the list's delete confirm apply. A failed read or status 3 blocks the
     * delete; otherwise the delete runs on the executor and the handler reports the result.
     */
    private void showDeleteOutboxDialog(final Context context, final String recordId, int sendStatus)
    {
        int messageId = sendStatus == 4 ? R.string.delete_fax_failed_fax_message : R.string.delete_fax_peding_fax_message;
        AppAlertDialog.createKeyBlockingBuilder(context)
                .setTitle(R.string.delete_fax)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(messageId)
                .setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        int sendStatus = FaxOutDAO.getSendStatus(context, recordId);
                        FlurryEvents.logEventWithDefaults("Outbox Delete");
                        if (sendStatus == FaxOutDAO.ResultCode.GET_SENDSTATUS_FAILED.getCode())
                            FaxOutDialogs.showDeleteFailed(context);
                        else if (sendStatus == 3)
                        {
                            if (!NetworkUtils.isNetworkAvailable())
                                FaxOutDialogs.showDeleteFailed(context);
                            else
                                FaxOutDialogs.showDeleteSendingFailed(context);
                        } else
                        {
                            activity.showDialog(31);
                            final DeleteHandler handler = new DeleteHandler(BaseDocumentsFragment.this);
                            mExecutor.execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!FaxOutDAO.deleteOutbox(context, recordId))
                                    {
                                        Message m = handler.obtainMessage(-200);
                                        handler.sendMessageDelayed(m, 500L);
                                    } else
                                    {
                                        Message m = handler.obtainMessage(-100);
                                        handler.sendMessageDelayed(m, 500L);
                                    }
                                }
                            });
                        }
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The resend runs only after the user confirms the retry dialog.
     */
    private void showResendDialog(Context context, final String outboxId)
    {
        FaxOutDialogs.showRetrySendingDialog(context, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
                retrySend(outboxId);
            }

        });
    }

    /**
     * Offline, the no-network dialog is shown. Otherwise the cached recipient list decides: more
     * than one recipient asks first, while one recipient or an id not in the cache retries
     * straight away. For example, a cache entry [A, B] opens the confirm dialog, and [A] goes
     * directly to retrySend.
     */
    private void resendFax(String outboxId)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            showNoNetworkDialog();
        } else
        {
            if (outboxAdapter.recipientCache.containsKey(outboxId))
            {
                ArrayList<String> recipients = outboxAdapter.recipientCache.get(outboxId);
                if (recipients != null && recipients.size() > 1)
                {
                    showResendDialog(activity, outboxId);
                } else
                {
                    retrySend(outboxId);
                }
            } else
            {
                retrySend(outboxId);
            }

        }
    }

    /**
     * Returns false when offline, when the id is empty, or when a recipient number fails the
     * international check. Otherwise it sets the fax to status 2, resets its notification and read
     * flags, and stamps CREATED with the current time. It then queues a FaxOutRunnable, broadcasts
     * the send-finish action and returns true.
     */
    private boolean retrySend(String outboxId)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            showNoNetworkDialog();
            return false;
        }

        if (TextUtils.isEmpty(outboxId))
        {
            return false;
        }

        Cursor cursor = null;

        try
        {
            cursor = activity.getContentResolver().query(UriHelper.buildProviderUri("outbox_to_phone"),
                    new String[]{"NUMBER", "PHONE_NUMBER_COUNTRY"},
                    "FK_OUTBOX_ID = ? ", new String[]{outboxId}, null);

            if (cursor != null)
            {
                // Checks each recipient number and skips nulls. The first number whose result is 6
                // or 5 stops the resend with an alert before the outbox row is changed.
                while (cursor.moveToNext())
                {
                    String to = cursor.getString(0);
                    if (to != null)
                    {
                        // Check whether international faxing is allowed for the account
                        int result = MessageValidator.checkInternationalCall(activity, to);
                        if (result == 6)
                        {
                            showAlert(R.string.can_not_send_international_fax, R.string.no_international_fax_permission_for_free_trial);
                            return false;
                        } else if (result == 5)
                        {
                            showAlert(R.string.can_not_send_international_fax, R.string.no_international_fax_permission_for_paid_account);
                            return false;
                        }

                    }
                }
            }
        } catch (Exception e)
        {
            // A failed query is only logged, and the resend goes ahead without the international
            // check.
            Logger3.errorWithStack(TAG, "Query recipient number error: ", e);
        } finally
        {
            // The finally block closes the cursor on the early returns from the international
            // check as well.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        Toast.makeText(activity, R.string.faxout_resending_in_progress, Toast.LENGTH_LONG).show();
        // Set send status to be sending
        ContentValues values = new ContentValues();
        values.put("SEND_STATUS", 2);
        values.put("IS_SEND_NOTIFICATION", 0);
        // CREATED is reset to the current time in milliseconds, so the list's relative date shows
        // the retry time.
        values.put("CREATED", System.currentTimeMillis());
        values.put("READ_STATUS", 0);
        // Updates the outbox URI of the current mailbox through the application context, limited
        // to rows with this OUTBOX_ID.
        IxleVanApp.getAppContext().getContentResolver().update(
                UriHelper.buildProviderUriForMailbox("outbox", UserSettings.getInstance().getCurrentMailboxId()), values,
                "OUTBOX_ID = ? ", new String[]{outboxId});
        // Schedule a retry send task
        SyncStatus.execute(new FaxOutRunnable(outboxId, "Retry Sending Fax in Outbox"));

        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_SEND_FAX_TO_FINISH");
        activity.sendBroadcast(intent);
        return true;
    }

    /**
     * Uses removeDialog, so the dialog is dropped rather than just hidden, and its next use builds
     * it again through createDialog. Any error is logged instead of being thrown.
     */
    private void dismissDialog(int dialogId)
    {
        try
        {
            activity.removeDialog(dialogId);
        } catch (Throwable e)
        {
            Logger3.info(TAG, "onDismissDialog " + dialogId + " error occured " + e.toString());
        }
    }

    /**
     * Builds only id 31, the deleting progress dialog. Any other id returns null.
     */
    @Override
    public Dialog createDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId)
        {
            case 31:
                // ProgressDialog.show creates the dialog and displays it in one call.
                dialog = ProgressDialog.show(activity, getResources().getString(R.string.landt_collecting_log_message),
                        getResources().getString(R.string.landt_deleting_log));
                break;
        }
        return dialog;
    }

    /**
     * Tells the user that a resend needs a network connection. It offers only an OK button, whose
     * listener does nothing.
     */
    private void showNoNetworkDialog()
    {
        AppAlertDialog.createKeyBlockingBuilder(activity)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.faxout_no_network_dialog_title)
                .setMessage(R.string.faxout_resend_no_network_dialog_message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                    }
                })
                .create().show();
    }

    private void showAlert(int titleId, int messageId)
    {
        AppAlertDialog.createKeyBlockingBuilder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                }).create().show();
    }

    /**
     * Menu items depend on mode. For documents, the header at position 0 gets none, and every
     * other row gets View (1), Fax (2) and Delete (3). In the outbox every row gets Delete (3),
     * and rows with status 4 also get Retry (4). Drafts and other modes get no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info;
        try
        {
            // Menus from views that are not adapter rows carry other info types. Those fail the
            // cast, are logged and get no menu.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e)
        {
            ReleaseLogger.error(TAG, "onCreateContextMenu() menuInfo: " + e.getMessage());
            return;
        }


        try
        {
            if (mode == DocumentFilter.RC_DOCUMENT.ordinal())
            {
                if (info.position >= 1)
                {
                    Cursor cursor = (Cursor) documentAdapter.getItem(info.position - 1);
                    FaxOutDocumentInfo item = FaxOutUtils.toDocumentItem(cursor);
                    menu.setHeaderTitle(R.string.faxout_document_context_menu_title);
                    menu.add(0, 1, 0, R.string.faxout_document_context_menu_view);
                    menu.add(0, 2, 0, R.string.faxout_document_context_menu_faxout);
                    menu.add(0, 3, 0, R.string.faxout_document_context_menu_delete);
                }
            } else if (mode == DocumentFilter.OUTBOX.ordinal())
            {
                if (info.position >= 0)
                {
                    menu.setHeaderTitle(R.string.outbox);
                    Cursor outboxCursor = (Cursor) outboxAdapter.getItem(info.position);
                    int sendStatus = outboxCursor.getInt(3);
                    menu.add(0, 3, 0, R.string.menu_outbox_delete);
                    if (sendStatus == 4)
                    {
                        menu.add(0, 4, 0, R.string.menu_outbox_retry_sending);
                    }
                }
            }

        } catch (Throwable e)
        {
            Logger3.error(TAG, " onCreateContextMenu error: " + e.getMessage());
        }

    }

    /**
     * Branches on mode as onCreateContextMenu does. Outside the outbox, ids 1 to 3 are document
     * actions; inside it, 3 and 4 are delete and retry. Document positions again skip the header.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try
        {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e)
        {
            return false;
        }

        try
        {
            if (mode == DocumentFilter.OUTBOX.ordinal())
            {
                if (menuInfo.position >= 0)
                {
                    Cursor document = (Cursor) this.outboxAdapter.getItem(menuInfo.position);
                    String outboxId = document.getString(1);
                    int sendStatus = document.getInt(3);
                    switch (item.getItemId())
                    {
                        case 3:
                            showDeleteOutboxDialog(activity, outboxId, sendStatus);
                            break;
                        case 4:
                            FlurryEvents.logEventWithDefaults("Outbox Retry Sending");
                            resendFax(outboxId);
                            break;
                        default:
                            break;
                    }
                }
            } else
            {
                if (menuInfo.position >= 1)
                {
                    Cursor cursor = (Cursor) documentAdapter.getItem(menuInfo.position - 1);
                    FaxOutDocumentInfo fileItem = FaxOutUtils.toDocumentItem(cursor);
                    if (fileItem != null)
                    {
                        switch (item.getItemId())
                        {
                            case 1:
                                // view document
                                openDocumentPreview(fileItem.filePath, fileItem.mimeType, fileItem.fileName, menuInfo.position - 1);
                                break;
                            case 2:
                                // send document
                                sendFaxFromDocument(fileItem.filePath,
                                        fileItem.mimeType);
                                break;
                            case 3:
                                // delete document
                                confirmDeleteDocument(fileItem.filePath,
                                        fileItem.mimeType);
                                break;
                            default:
                                break;
                        }
                    }

                }
            }

        } catch (Throwable e)
        {
            ReleaseLogger.error(TAG, "onContextItemSelected() error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Checks storage and file existence first. A PDF opens in PDFPreviewActivity for a result with
     * request code 1 and the adapter position, which onActivityResult2 reads back. Any other file
     * gets an ACTION_VIEW intent whose MIME type comes from the extension, falling back to
     * FaxOutUtils.getFileTypeName, and is offered through the app chooser dialog.
     */
    private void openDocumentPreview(String filePath, String mimeType, String fileName, int position)
    {
        if (!FileUtils.isStorageMounted())
        {
            FaxOutDialogs.showSdCardUnavailable(activity);
            return;
        }

        File tempFile = new File(mimeType);
        if (!tempFile.exists())
        {
            Logger3.error(TAG, "View file failed, file is null or not exists.");

            showFileNotFound(filePath);

            return;
        }
        String fileExt = FaxOutUtils.getFileExtension(fileName);
        if (FaxOutUtils.isPdf(fileName))
        {
            Intent i = new Intent(activity, PDFPreviewActivity.class);
            i.putExtra("filePath", tempFile.getAbsolutePath());
            i.putExtra("originalFilePath", tempFile.getAbsolutePath());
            i.putExtra("fileExtension", fileExt);
            i.putExtra("filePosition", position);
            activity.startActivityForResult(i, 1);
        } else
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mType = mime.getMimeTypeFromExtension(fileExt);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (mType == null)
            {
                mType = FaxOutUtils.getFileTypeName(fileExt);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The content URI comes from FileProvider with the package name as authority.
            // getUriForFile fails unless a provider with that authority covers the file's
            // directory. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the URI.
            intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName(), tempFile), mType);

            mOpenModeDialog = new OpenModeAppListDialog(activity, intent, fileExt, true, true);
        }
    }

    /**
     * Starts FaxOutMainActivity with the file path and a label for where the send came from, after
     * the same storage and existence checks that the preview makes.
     */
    private void sendFaxFromDocument(String filePath, String mimeType)
    {
        if (!FileUtils.isStorageMounted())
        {
            FaxOutDialogs.showSdCardUnavailable(activity);
            return;
        }

        File tempFile = new File(mimeType);
        if (!tempFile.exists())
        {
            showFileNotFound(filePath);
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES", "Select Send Fax in Context Menu of Documents");
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_FILE", filePath);
        intent.setClass(activity, FaxOutMainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Deletes only after the user taps Delete. Cancel just dismisses the dialog.
     */
    private void confirmDeleteDocument(final String filePath, final String mimeType)
    {

        AppAlertDialog.createKeyBlockingBuilder(activity)
                .setTitle(R.string.faxout_delete_document_dialog_title)
                .setMessage(R.string.faxout_delete_document_dialog_message)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        deleteDocument(filePath, mimeType);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Looks up the document at the given adapter index and deletes it. A null cursor or a null
     * FaxOutDocumentInfo does nothing.
     */
    private void deleteDocumentAt(int position)
    {
        Cursor cursor = (Cursor) documentAdapter.getItem(position);
        if (cursor != null)
        {
            FaxOutDocumentInfo item = FaxOutUtils.toDocumentItem(cursor);
            if (item != null)
            {
                deleteDocument(item.filePath, item.mimeType);
            }
        }
    }

    /**
     * Column 1 of a draft row is its outbox id, and drafts are deleted as outbox rows.
     */
    private void deleteDraftAt(int position)
    {
        String outboxId = ((Cursor) draftAdapter.getItem(position)).getString(1);
        if (TextUtils.isEmpty(outboxId))
        {
            Logger2.error(TAG, "Start to fax out main activity failed, because outboxId is null or empty.");
        } else
        {
            deleteDraft(outboxId);
        }
    }

    /**
     * A negative result from deleteRcDocument shows a failure toast. The list is re-queried either
     * way, so it always matches what the store holds.
     */
    private void deleteDocument(final String filePath, final String mimeType)
    {
        int result = FaxOutDAO.deleteRcDocument(activity, filePath, mimeType);
        if (result < 0)
        {
            Toast.makeText(activity, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT).show();
        }
        refreshDocuments();
    }

    /**
     * Runs on the calling thread, whereas outbox deletes from the list go to the executor. Drafts
     * are reloaded whether or not the delete succeeded.
     */
    private void deleteDraft(final String recordId)
    {
        boolean result = FaxOutDAO.deleteOutbox(activity, recordId);
        if (!result)
        {
            Toast.makeText(activity, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT).show();
        }
        refreshDrafts();
    }

    /**
     * For modes 1 to 5, shows the list for that mode and hides the other four, then lets the
     * update*View call for the non-edit modes swap in the empty text. Every branch except the last
     * touches the edit, draft and outbox lists, which exist only after initView with the filter
     * on. NONE and any unknown value only show the document list. Entering the outbox also cancels
     * the fax-out notifications.
     */
    void updateViewsForMode(int mode)
    {
        if (mode == DocumentFilter.RC_DOCUMENT.ordinal())
        {
            fileListView.setVisibility(View.VISIBLE);
            fileEditListView.setVisibility(View.GONE);
            draftListView.setVisibility(View.GONE);
            draftEditListView.setVisibility(View.GONE);
            outboxListView.setVisibility(View.GONE);
            updateDocumentsView();
        } else if (mode == DocumentFilter.RC_DOCUMENT_EDIT.ordinal())
        {
            fileListView.setVisibility(View.GONE);
            fileEditListView.setVisibility(View.VISIBLE);
            draftListView.setVisibility(View.GONE);
            draftEditListView.setVisibility(View.GONE);
            outboxListView.setVisibility(View.GONE);
        } else if (mode == DocumentFilter.DRAFT.ordinal())
        {
            fileListView.setVisibility(View.GONE);
            fileEditListView.setVisibility(View.GONE);
            draftListView.setVisibility(View.VISIBLE);
            draftEditListView.setVisibility(View.GONE);
            outboxListView.setVisibility(View.GONE);
            updateDraftsView();
        } else if (mode == DocumentFilter.DRAFT_EDIT.ordinal())
        {
            fileListView.setVisibility(View.GONE);
            fileEditListView.setVisibility(View.GONE);
            draftListView.setVisibility(View.GONE);
            draftEditListView.setVisibility(View.VISIBLE);
            outboxListView.setVisibility(View.GONE);
        } else if (mode == DocumentFilter.OUTBOX.ordinal())
        {
            fileListView.setVisibility(View.GONE);
            fileEditListView.setVisibility(View.GONE);
            draftListView.setVisibility(View.GONE);
            draftEditListView.setVisibility(View.GONE);
            outboxListView.setVisibility(View.VISIBLE);
            updateOutboxView();

            FaxOutUtils.cancelNotifications(activity);

        } else
        {
            fileListView.setVisibility(View.VISIBLE);
            updateDocumentsView();
        }
    }

    /**
     * Shows the file-not-found dialog. Its OK button removes the record of the missing document.
     */
    private void showFileNotFound(String path)
    {
        String title = getResources().getString(R.string.file_not_found);
        String message = getResources().getString(R.string.file_not_found_in_device);
        showMissingFileDialog(path, title, message);
    }

    /**
     * OK deletes the stale record by path with no MIME type and reloads the documents, so the
     * entry disappears once the user acknowledges. The dialog has no cancel button.
     */
    private void showMissingFileDialog(final String path, String title, String message)
    {
        AppAlertDialog.createKeyBlockingBuilder(activity)
                .setTitle(title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        FaxOutDAO.deleteRcDocument(activity, path, null);
                        refreshDocuments();
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Returns a new list of display names, one per row of the outbox-to-phone cursor, and never
     * returns null. A null or empty cursor gives an empty list. Column 4 is the shown name, column
     * 9 a flag and column 5 a second id. When the flag is not 1, column 5 is not blank and the
     * name is a numeric phone, the name is replaced by column 5 formatted by PhoneParserProvider.
     */
    private ArrayList<String> getRecipientNames(String outboxId)
    {
        Cursor cursor = FaxOutDAO.getOutboxToPhoneCursor(activity, outboxId);
        ArrayList<String> recipients = new ArrayList<String>();
        if (cursor == null || cursor.getCount() == 0)
        {
            if (cursor != null && !cursor.isClosed())
            {
                try
                {
                    cursor.close();
                } catch (Exception e)
                {
                    Logger3.errorWithStack(TAG, "getRecipientNames close cursor error ", e);
                }
            }
            return recipients;
        }
        try
        {
            do
            {
                String name = cursor.getString(4);
                boolean isCid = (cursor.getInt(9) == 1);
                String nameID = cursor.getString(5);
                boolean isExistName = !TextUtils.isEmpty(nameID) && nameID.trim().length() > 0;

                if (!isCid && isExistName && MessageValidator.isNumericPhone(name))
                {
                    name = PhoneParserProvider.formatLocalCanonical(nameID);
                }
                recipients.add(name);

            }
            while (cursor.moveToNext());
        } catch (Exception e)
        {
            // A failure partway through keeps the names read so far, and the finally block still
            // closes the cursor.
            Logger3.errorWithStack(TAG, "getRecipientNames error occured ", e);
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                try
                {
                    cursor.close();
                } catch (Exception e)
                {
                    Logger3.errorWithStack(TAG, "getRecipientNames close cursor error ", e);
                }
            }
        }

        return recipients;
    }

    /**
     * Marks the current mailbox's outbox as read on a new plain thread, keeping the provider write
     * off the UI thread. Nothing is posted back when the thread finishes.
     */
    void loadOutboxInBackground()
    {
        Thread loadRecipientsThread = new Thread()
        {
            @Override
            public void run()
            {
                FaxOutDAO.markOutboxRead(activity, UserSettings.getInstance().getCurrentMailboxId());
            }
        };
        loadRecipientsThread.start();
    }

    /**
     * Re-queries the outbox on any change to the URIs it was registered for. selfChange is
     * ignored.
     */
    private class OutboxObserver extends ContentObserver
    {
        public OutboxObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            refreshOutbox();
        }
    }

    /**
     * Reloads drafts whenever the outbox data it watches changes.
     */
    private class DraftObserver extends ContentObserver
    {
        public DraftObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            refreshDrafts();
        }
    }

    /**
     * Reloads documents when the attachment data changes or an attachment is deleted.
     */
    private class DocumentObserver extends ContentObserver
    {
        public DocumentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            refreshDocuments();
        }
    }

	/**
	 * A change to extensions triggers only a new outbox sync, and only while the service is bound.
	 */
	private class ExtensionObserver extends ContentObserver {

		public ExtensionObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mSyncBinder != null) {
				mSyncBinder.syncOutbox(UserSettings.getInstance().getCurrentMailboxId());
			}
		}
	}

}
