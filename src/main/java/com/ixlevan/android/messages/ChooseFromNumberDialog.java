/*
 * Builds a dialog that lets the user pick a sender number and writes the pick back into a TextView
 * supplied by the caller. The constructor copies the account's SMS or fax-out senders into
 * choices, and both the list adapter and onItemClick index that list by position. When onItemClick
 * receives a row position, it stores the raw number in the view's tag and shows the formatted
 * number as the view's text. It also sets numberChosen, refreshes the default caller ID and
 * dismisses the dialog. The adapter checks a row's radio button by comparing the view's current
 * text with that row's formatted number.
 */
package com.ixlevan.android.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.AccountPhoneNumbers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChooseFromNumberDialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

    private Context context;
    private AlertDialog dialog;
    private boolean numberChosen = false;
    private TextView fromNumberView;
    /**
     * A copy of the sender collection taken at construction, so numbers added to the account later
     * do not appear until a new dialog is built.
     */
    private ArrayList<AccountPhoneNumbers.SenderEntry> choices;

    public ChooseFromNumberDialog(Context context, TextView fromNumberView, boolean faxOnly) {
        this.context = context;
        this.fromNumberView = fromNumberView;

        Collection<AccountPhoneNumbers.SenderEntry> source;

        // faxOnly selects the fax-out sender list; otherwise the SMS senders are offered.
        if (faxOnly) {
            source = AccountPhoneNumbers.getInstance().getFaxOutSenders(context);
        } else {
            source = AccountPhoneNumbers.getInstance().getSmsSenders(context);
        }

        // Copying into an ArrayList gives stable indexed access, which the get(position) calls in
        // getView and onItemClick rely on to stay aligned with the rows.
        choices = new ArrayList<AccountPhoneNumbers.SenderEntry>(source);
        NumberListAdapter adapter = new NumberListAdapter(this.context, android.R.id.text1, choices);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog view has no parent yet, so it is inflated with a null root.
        View view = inflater.inflate(R.layout.caller_id_dialog_layout, null);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        com.appdynamics.eumagent.runtime.g.a(listView, this);

        AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(context);
        builder.setView(view);
        builder.setIcon(null);
        builder.setTitle(R.string.choose_the_number);
        // The dialog is only built here; nothing is visible until show() is called.
        dialog = builder.create();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FlurryEvents.logEventWithDefaults("ChangeFromNumberForText");
        AccountPhoneNumbers.SenderEntry entry = choices.get(position);
        String phoneNumber = entry.phoneNumber;
        String displayNumber = PhoneParserProvider.formatLocalCanonical(entry.phoneNumber);
        // The tag carries the raw number for later use and the text carries the formatted form.
        // getView compares against the text, so both must be set together or the radio state
        // drifts.
        fromNumberView.setTag(phoneNumber);
        fromNumberView.setText(displayNumber);
        setNumberChosen(true);

        // The raw number, not the display form, is handed on as the new default caller ID.
        RcmProviderHelper.refreshDefaultCallerId(context, phoneNumber);

        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Cancelling by an outside tap closes the dialog without touching numberChosen or the view.
     */
    public void enableCancelOnTouchOutside() {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    /**
     * False until a row is picked, unless a caller sets it directly.
     */
    public boolean isNumberChosen() {
        return numberChosen;
    }

    public void setNumberChosen(boolean numberChosen) {
        this.numberChosen = numberChosen;
    }

    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    private static final class NumberViewHolder {

        public TextView title;
        public TextView subtitle;
        public RadioButton radioButton;
    }

    private final class NumberListAdapter extends ArrayAdapter<AccountPhoneNumbers.SenderEntry> {

        public NumberListAdapter(Context context, int textViewResourceId, List<AccountPhoneNumbers.SenderEntry> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NumberViewHolder holder;

            // A null convertView means no row is available for reuse, so one is inflated and its
            // holder is attached as the tag. Otherwise the holder stored earlier is reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.simple_list_item_single_choice, parent, false);
                holder = new NumberViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitle = (TextView) convertView.findViewById(android.R.id.text2);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.btnSelect);
                convertView.setTag(holder);
            } else {
                holder = (NumberViewHolder) convertView.getTag();
            }

            AccountPhoneNumbers.SenderEntry entry = choices.get(position);

            if (entry != null) {
                String displayNumber = PhoneParserProvider.formatLocalCanonical(entry.phoneNumber);
                holder.title.setText(displayNumber);

                // The subtitle falls back to the entry's tag when it has no label. For example,
                // label "" and tag "Main" shows "Main".
                if (TextUtils.isEmpty(entry.label)) {
                    holder.subtitle.setText(entry.tag);
                } else {
                    holder.subtitle.setText(entry.label);
                }

                // The checked state is not stored and is recomputed on every bind. If two entries
                // format to the same string as the view's text, both rows show as checked.
                holder.radioButton.setChecked(fromNumberView.getText().toString().equals(displayNumber));
            }
            return convertView;
        }

    }

}
