/*
 * Lets the user choose among several extensions that share a pin, and reads such entries from the
 * current mailbox's extension table. queryExtensions returns entries enriched with the federated
 * account's name and main number. The constructor builds a list dialog over them, and show
 * displays it. Tapping a row reports number, pin and display name to the SelectionListener; the
 * Cancel button or a back press reaches onCancel and then onCancelled. hasDuplicatePin tells
 * callers whether a pin occurs more than once.
 */
package com.ixlevan.android.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.account.FederatedAccount;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.UserInfoUtils;

import java.util.ArrayList;
import java.util.List;

public class ExtensionPickerDialog implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

    public static class ExtensionEntry {
        public String displayName;
        public String pin;
        public String federatedAccountId;
        public String federatedName;
        public String phoneNumber;
    }

    private Context context;

    private List<ExtensionEntry> extensions;

    private AlertDialog dialog;

    public interface SelectionListener {
        void onExtensionSelected(String number, String pin, String displayName);
        void onCancelled();
    }

    private SelectionListener listener;

    /**
     * The dialog is built only for a non-empty dataList; otherwise it stays null and show does
     * nothing. The adapter and onItemClick read the same list, so row positions line up with
     * entries.
     */
    public ExtensionPickerDialog(
            Context context,
            List<ExtensionEntry> dataList,
            SelectionListener listener) {
        this.context = context;
        this.listener = listener;
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.caller_id_dialog_layout, null);
        ListView listView = (ListView) dialogLayout.findViewById(R.id.listview);
        extensions = dataList;
        if (extensions != null && !extensions.isEmpty()) {
            listView.setAdapter(new ExtensionAdapter(context, android.R.id.text1, extensions));
            com.appdynamics.eumagent.runtime.g.a(listView, this);
            dialog = AppAlertDialog.createKeyBlockingBuilder(context)
                    .setView(dialogLayout)
                    .setIcon(null)
                    .setTitle(R.string.select_person_you_want_call)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Cancelling rather than dismissing sends the press through onCancel,
                            // so the listener hears about it.
                            dialog.cancel();
                        }
                    }).create();
            // Outside touches are ignored, so the only exits are choosing a row, the Cancel button
            // or a back press.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(this);
        }
    }

    /**
     * The analytics event records how many entries were offered, and it is logged only when a
     * dialog was actually built.
     */
    public void show() {
        if(dialog != null) {
            dialog.show();
            FlurryEvents.logEventWithNamedParam("Multiple Extensions Popup",
                    "Number", String.valueOf(extensions.size()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The listener receives the entry's federated main number, which is null for entries
        // without a federated account or main number, together with pin and display name. The
        // event comparing the entry's account to the signed-in user's account is logged on a
        // separate thread.
        if(listener != null) {
            listener.onExtensionSelected(extensions.get(position).phoneNumber, extensions.get(position).pin,
                    extensions.get(position).displayName);
            new Thread() {
                @Override public void run() {
                    FlurryEvents.logEventWithNamedParam("Multiple Extensions Popup Action",
                            "Type",
                            (TextUtils.equals(UserInfoUtils.getAccountUserId(context),
                                    extensions.get(position).federatedAccountId)) ? "Own Office" : "Other Office");

                }
            }.start();
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        if(listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * Query extensions whose pin equals either of the given numbers.
     */
    public static List<ExtensionEntry> queryExtensions(Context context, String number1, String number2) {
        // Returns an empty list when nothing matches; any exception returns the entries read so
        // far, and the cursor is closed in every case. phoneNumber and federatedName stay null
        // unless the entry has a federated account id whose account has a stored main number.
        List<ExtensionEntry> extensions = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("extensions", UserSettings.getInstance().getCurrentMailboxId()),
                    new String[] {
                    "display_name",
                    "FederatedAccountId",
                    "pin" },
                    "pin = ? Or pin = ?",
                    new String[] { number1, number2 },
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ExtensionEntry extension = new ExtensionEntry();
                    // Columns 0 and 1 follow the projection order, while pin is found by column
                    // name.
                    extension.displayName = cursor.getString(0);
                    extension.federatedAccountId = cursor.getString(1);
                    extension.pin = cursor.getString(cursor.getColumnIndex("pin"));
                    if (!TextUtils.isEmpty(extension.federatedAccountId)) {
                        FederatedAccount acctItem = AccountDataStore.getFederatedAccount(context, extension.federatedAccountId);
                        if (acctItem != null && acctItem.getMainNumber() != null) {
                            extension.federatedName = acctItem.getFederatedName();
                            extension.phoneNumber = acctItem.getMainNumber().getPhoneNumber();
                        }
                    }
                    extensions.add(extension);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            return extensions;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return extensions;
    }

    /**
     * True only when the current mailbox's extension table holds more than one row with this pin.
     * No rows, a single row or a failed query all yield false, and the cursor is closed in every
     * case.
     */
    public static boolean hasDuplicatePin(Context context, String pinNumber) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("extensions", UserSettings.getInstance().getCurrentMailboxId()),
                    new String[] {
                            "mailboxId",
                            "pin" },
                    "pin = ? ",
                    new String[] { pinNumber },
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount() > 1;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    private class ExtensionAdapter extends ArrayAdapter<ExtensionEntry> {

        public ExtensionAdapter(Context context, int textViewResourceId, List<ExtensionEntry> list) {
            super(context, textViewResourceId, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView and the ViewHolder in its tag when given; otherwise inflates a
            // new row and attaches a fresh holder.
            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.simple_list_item_text1, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            ExtensionEntry item = extensions.get(position);
            if (item != null) {
                String name = item.displayName;
                String account = item.federatedName;
                // Row text is "<display name> (<federated name>)", or only the display name when
                // there is no federated name.
                holder.label.setText(TextUtils.isEmpty(account) ? name : name + " (" + account + ")");
            }
            return view;
        }
    }

    /**
     * Caches the row's label view so a reused row skips findViewById.
     */
    private static final class ViewHolder {
        TextView label;
    }

}
