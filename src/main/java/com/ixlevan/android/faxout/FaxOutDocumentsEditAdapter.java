/*
 * Backs a list in edit mode that shows either fax documents or outbox drafts, chosen once at
 * construction, each row with a checkbox for multi-selection. Row check states live in the static
 * checkedStates map, keyed by position, and selectedCount tracks how many are on. toggleChecked
 * and selectAll change both, and getSelectedDocuments or getSelectedDrafts turn the map back into
 * item lists. In document mode each row's edit icon opens a rename dialog. The dialog checks the
 * new name's byte length as it is typed, renames through FaxOutUtils and reloads the document list
 * when the rename succeeds.
 */
package com.ixlevan.android.faxout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FaxOutDocumentsEditAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<FaxOutDocumentInfo> documents;
    /**
     * Reused output list: getSelectedDocuments clears and refills this same instance on every
     * call.
     */
    private ArrayList<FaxOutDocumentInfo> selectedDocuments;
    /**
     * Number of positions whose entry in checkedStates is true. It is kept in step by
     * resetSelection, toggleChecked and selectAll.
     */
    private int selectedCount;
    private ArrayList<OutBoxItem> drafts;
    private ArrayList<OutBoxItem> selectedDrafts;
    /**
     * Fixed for the adapter's life. It picks which list getCount, getItem and getView read, and
     * which row layout is inflated.
     */
    private boolean showingDrafts;
    /**
     * Static, so every instance of this adapter shares one map. Constructing a new adapter
     * replaces it through resetSelection.
     */
    public static  SparseBooleanArray checkedStates;
    private LayoutInflater inflater;
    private AlertDialog renameDialog;
    private EditText renameInput;
    private Toast toast;
    private Button okButton;

    // Bytes taken by the file extension plus its dot
    private int baseNameBytes = 0;

    public FaxOutDocumentsEditAdapter(Context context, ArrayList<FaxOutDocumentInfo> documents, ArrayList<OutBoxItem> items,
                                      boolean isDrafts) {
        this.context = context;
        this.documents = documents;
        selectedDocuments = new ArrayList<FaxOutDocumentInfo>();
        this.drafts = items;
        selectedDrafts = new ArrayList<OutBoxItem>();
        showingDrafts = isDrafts;
        inflater = LayoutInflater.from(context);
        resetSelection();
    }

    /**
     * Seeds an explicit false for every current position, so getCount must already see the chosen
     * list. That is why the constructor calls this last.
     */
    private void resetSelection() {

        selectedCount = 0;
        checkedStates = new SparseBooleanArray();
        for (int i = 0; i < getCount(); i++) {
            checkedStates.put(i, false);
        }
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public int getCount() {

        return showingDrafts ? drafts.size() : documents.size();
    }

    @Override
    public Object getItem(int position) {

        return showingDrafts ? drafts.get(position) : documents.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Positions double as ids, so ids shift when the list is reloaded after a rename.
        return position;
    }

    /**
     * Uses the view-holder pattern. A recycled row always comes from the same layout, because
     * showingDrafts never changes, so its cached holder fits the branch below.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(showingDrafts ? R.layout.fax_out_drafts_edit_item
                : R.layout.fax_out_documents_edit_item, null);
            holder = new ItemViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.document_name);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.document_type);
            holder.dateView = (TextView) convertView.findViewById(R.id.document_date);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.rc_documents_delete_checkbox);
            // Only the documents layout has a size view and an edit icon, so these fields stay
            // null for draft rows.
            if (!showingDrafts) {
                holder.sizeView = (TextView) convertView.findViewById(R.id.document_size);
                holder.editIcon = convertView.findViewById(R.id.rc_document_edit_icon);
            }
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        if (showingDrafts) {
            OutBoxItem item = drafts.get(position);
            // Set recipients
            StringBuilder recipients = new StringBuilder();
            ArrayList<ExpandableEditTextContact> list = item.contacts;
            if (list == null || list.size() <= 0) {
                recipients = new StringBuilder(context.getResources().getString(R.string.no_recipient));
            } else {
                // Joins the names with ", " and cuts at the last comma. For names Ann and Bo the
                // text is "Ann, Bo, ", the last comma sits at index 7, and the result is "Ann,
                // Bo".
                StringBuilder allrecipients = new StringBuilder();
                for (ExpandableEditTextContact c : list) {
                    allrecipients.append(c.name).append(", ");
                    recipients.append(c.name).append(", ");
                }
                int endAt = recipients.lastIndexOf(",");
                recipients = new StringBuilder(allrecipients.toString().substring(0, endAt));
            }
            holder.nameView.setText(recipients.toString()); // Display recipients
            holder.nameView.setContentDescription(context.getString(R.string.accessibility_document_item_draft) + "," + recipients.toString());
            holder.typeIcon.setImageResource(R.drawable.icon_fax_file_draft);
            String formattedTime = TimeFormatUtils.formatRelativeTime(item.created);
            holder.dateView.setText(formattedTime);

            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checkedStates.get(position));
        } else {
            // Normal Documents

            final FaxOutDocumentInfo document = documents.get(position);
            holder.nameView.setText(document.fileName);
            // Get file icon resource id
            int fileIcon = FaxFileTypes.iconResources.get(document.fileKind, R.drawable.icon_fax_file_default);
            holder.typeIcon.setImageResource(fileIcon);
            holder.sizeView.setText(FaxOutUtils.formatFileSize(context, document.fileSize));
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.dateView.setText(TimeFormatUtils.formatRelativeTime(document.modifiedTime));
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checkedStates.get(position));
            // The listener is created for each bind, so it captures the document now shown in this
            // row, even when the view is recycled.
            g.a(holder.editIcon,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Show Rename Dialog
                        FaxOutDocumentsEditAdapter.this.showRenameDialog(document);
                        // Flurry event recording
                        FlurryEvents.logEventWithDefaults("Documents Rename");
                    }
                });
        }

        return convertView;
    }

    /**
     * Sets the checkbox to the opposite of the stored state, then flips the stored state and moves
     * the count by one. For example, an unchecked row becomes checked and selectedCount goes from
     * 2 to 3. The caller passes the row view for this position.
     */
    public void toggleChecked(View view, int position) {
        ((CheckBox) view.findViewById(R.id.rc_documents_delete_checkbox)).setChecked(!checkedStates.get(position));
        if (checkedStates.get(position)) {
            selectedCount--;
            checkedStates.put(position, false);
        } else {
            selectedCount++;
            checkedStates.put(position, true);
        }
    }

    /**
     * Walks every position and collects the documents whose state is true. It returns the shared
     * list, so callers holding an earlier result see it change. Call it before release, which sets
     * these lists to null.
     */
    public ArrayList<FaxOutDocumentInfo> getSelectedDocuments() {

        int count = getCount();
        if (selectedDocuments != null) {
            selectedDocuments.clear();
        }

        for (int i = 0; i < count; i++) {
            if (checkedStates.get(i)) {
                selectedDocuments.add(documents.get(i));
            }
        }

        return selectedDocuments;
    }

    /**
     * Works like getSelectedDocuments but reads the drafts list.
     */
    public ArrayList<OutBoxItem> getSelectedDrafts() {

        int count = getCount();
        if (selectedDrafts != null) {
            selectedDrafts.clear();
        }

        for (int i = 0; i < count; i++) {
            if (checkedStates.get(i)) {
                selectedDrafts.add(drafts.get(i));
            }
        }

        return selectedDrafts;
    }

    /**
     * Drops the adapter's references to its lists and zeroes the count. After this, getCount and
     * the selection getters can no longer be used.
     */
    public void release() {

        if (selectedDocuments != null) {
            selectedDocuments = null;
        }
        if (documents != null) {
            documents = null;
        }
        if (selectedDrafts != null) {
            selectedDrafts = null;
        }
        if (drafts != null) {
            drafts = null;
        }

        selectedCount = 0;
    }

    /**
     * Marks every position checked and sets the count to the item total, then redraws so the
     * visible checkboxes match.
     */
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            checkedStates.put(i, true);
        }
        selectedCount = getCount();
        notifyDataSetChanged();
    }

    private TextWatcher renameWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence pChars, int pStart, int pBefore, int pCount) {
        }

        public void beforeTextChanged(CharSequence pChars, int pStart, int pCount, int pAfter) {

        }

        // Runs after every edit, including the initial setText in showRenameDialog. The typed
        // name's bytes, in the platform default charset, are added to baseNameBytes and checked
        // against the 255-byte limit. For example, "report" (6 bytes) with a "pdf" extension (3 +
        // 1 = 4) gives 10, so OK is enabled. An empty name also disables OK.
        public void afterTextChanged(Editable pChars) {

            // Check whether there's a blank file name.
            // File name has an max length limitation (255bytes)
            if (renameDialog != null && renameInput != null) {
                String newName = renameInput.getText().toString();
                int totalBytes = newName.getBytes().length + baseNameBytes;
                if (totalBytes > 255) {
                    renameDialog.findViewById(R.id.okBtn).setEnabled(false);
                } else if (TextUtils.isEmpty(newName)) {
                    renameDialog.findViewById(R.id.okBtn).setEnabled(false);
                } else {
                    renameDialog.findViewById(R.id.okBtn).setEnabled(true);
                }
            }

        }
    };

    /**
     * Only the base name is editable. The extension's bytes are saved first so the watcher can
     * count them against the limit.
     */
    private void showRenameDialog(final FaxOutDocumentInfo document) {
        // Bytes taken by the extension and its dot
        String extension = FaxFileTypes.getExtension(document.fileName);
        baseNameBytes = extension.getBytes().length + 1;

        View view = inflater.inflate(R.layout.alert_dialog_rc_document_rename, null);
        renameDialog = AppAlertDialog.createKeyBlockingBuilder(context)
            .setTitle(R.string.faxout_document_rename)
            .setView(view).create();
        renameDialog.show();

        WindowManager.LayoutParams lp = renameDialog.getWindow().getAttributes();
        // Tablets get a fixed dialog width from resources, while phones stretch the dialog to full
        // width.
        if (ActivityUtils.isTablet()) {
            lp.width = context.getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        renameDialog.getWindow().setAttributes(lp);

        renameInput = (EditText) renameDialog.findViewById(R.id.rc_document_edit);
        // The watcher is attached before the text is set, so the existing name is checked right
        // away and the OK button starts in the right state.
        renameInput.addTextChangedListener(renameWatcher);
        renameInput.setText(FaxOutUtils.getFileNameWithoutExtension(document.fileName));
        // With select-all on focus, the whole base name is selected once focus arrives, so typing
        // replaces it.
        renameInput.setSelectAllOnFocus(true);
        renameInput.requestFocus();
        okButton = (Button) renameDialog.findViewById(R.id.okBtn);
        g.a(okButton,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (renameDialog == null) {
                        return;
                    }
                    // Every failure code except the unknown one leaves the dialog open so the name
                    // can be corrected. The unknown failure closes the dialog after showing its
                    // toast.
                    int result = FaxOutUtils.renameDocument(context, renameInput.getText().toString(), document);
                    if (result == FaxOutDAO.ResultCode.RENAME_FAILED_EMPTY.getCode()) {
                        showToast(R.string.faxout_document_rename_failed_empty);
                    } else if (result == FaxOutDAO.ResultCode.RENAME_FAILED_EXIST.getCode()) {
                        showToast(R.string.faxout_document_rename_failed_exist);
                    } else if (result == FaxOutDAO.ResultCode.RENAME_FAILED_UNKNOWN.getCode()) {
                        showToast(R.string.faxout_document_rename_failed_empty);
                        renameDialog.dismiss();
                    } else if (result == FaxOutDAO.ResultCode.RENAME_FAILED_INVALID.getCode()) {
                        showToast(R.string.faxout_document_rename_invalid_name);
                    } else {
                        Logger2.info("[RC]FaxOutDocumentsEditAdapter", "Rename success");
                        // Refresh document list
                        documents = FaxOutUtils.getDocumentList(context);
                        FaxOutDocumentsEditAdapter.this.notifyDataSetChanged();
                        renameDialog.dismiss();
                        renameDialog = null;
                    }
                }
            });
        g.a(renameDialog.findViewById(R.id.cancelBtn),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renameDialog.dismiss();
                    renameDialog = null;
                }
            });

        renameDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {

                boolean handled = false;
                // Enter submits through the OK button's own click path. Search is consumed so it
                // does nothing. Any other key is passed back as unhandled.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (okButton != null && renameDialog != null) {
                        okButton.performClick();
                    }
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    handled = true;
                }
                return handled;
            }
        });

        // Shows the soft keyboard after 500 ms on a background thread. shutdown() right after
        // schedule does not cancel the pending task, because a scheduled executor runs
        // already-delayed tasks after shutdown by default, and the thread then ends.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                ((InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(renameInput, 0);
            }
        }, 500, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }

    /**
     * Caches a row's child views so getView looks them up only when it inflates a new row.
     */
    static class ItemViewHolder {

        TextView nameView;
        TextView sizeView;
        TextView dateView;
        ImageView typeIcon;
        CheckBox checkBox;
        View editIcon;
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private void showToast(int message) {

        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
        }

        // Cancel the reused toast first on platforms below API 14
        if (AndroidVersion.getSdkInt() < 14) {
            toast.cancel();

        }
        toast.show();
    }
}
