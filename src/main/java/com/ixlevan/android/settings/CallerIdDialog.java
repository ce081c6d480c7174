/*
 * Lets the user pick an outgoing caller ID from the numbers returned by RcmProviderHelper, plus
 * one final "blocked" row that stands for "anonymous". The constructor settles the current ID,
 * builds a label map and queries a cursor, then builds either a list dialog or, when the cursor is
 * null or empty, an error dialog whose OK button asks AccountPhoneNumbers to refresh. show()
 * registers a content observer on the cursor so entries are rebuilt when data changes, and
 * onDismiss unregisters it and closes the cursor. A click saves the choice if saveSelection is
 * set, mirrors it into the optional TextView and dismisses.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.R;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;

import java.util.ArrayList;
import java.util.HashMap;

public class CallerIdDialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener
{
    private static String TAG = "[RC]CallerIDDialog";

    private AlertDialog dialog;
    private CallerIdAdapter adapter;

    /**
     * When false, clicks only update targetText and the choice is not written through
     * RcmProviderHelper.saveCallerId.
     */
    private boolean saveSelection = true;
    private Context context;
    /**
     * Optional; when non-null its text holds the formatted number shown to the user and its tag
     * holds the raw number or "anonymous", which the constructor reads back as the current
     * selection.
     */
    private TextView targetText;
    private CallerIdObserver observer;
    /**
     * Owned by this dialog: queried in the constructor, requeried or re-queried by the observer,
     * and closed and nulled in onDismiss.
     */
    private Cursor cursor;

    /**
     * Raw number compared against each entry to check the radio buttons and against the clicked
     * value to decide whether a change event is logged; "anonymous" marks the blocked row.
     */
    private String currentCallerId;
    private String source;
    /**
     * Maps usage-type strings read from the cursor to the short tags used as fallback labels.
     */
    private HashMap<String, String> labelMap;

    public CallerIdDialog(Context context, boolean saveSelection,
                          TextView targetText, String source)
    {
        this.context = context;
        this.saveSelection = saveSelection;
        this.targetText = targetText;
        this.source = source;

        // The tag is read only when the text is non-empty, so an already filled targetText takes
        // priority over the stored setting; e.g. a tag of "anonymous" keeps the blocked row
        // checked.
        if (this.targetText != null
                && !(TextUtils.isEmpty(this.targetText.getText())))
        {
            this.currentCallerId = this.targetText.getTag().toString();
        } else
        {
            this.currentCallerId = RcmProviderHelper.getCallerId(context);
        }

        // Labels are loaded before loadEntries, which looks up each row's usage type in labelMap.
        this.loadLabels(context);

        this.cursor = this.queryCursor(context);

        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogTitle = li.inflate(
                R.layout.caller_id_setting_dialog_tilte, null);
        // With caller ids available, show them in a list; otherwise show an error.
        if (cursor != null && cursor.moveToFirst())
        {
            // loadEntries rewinds the cursor itself, so the moveToFirst above serves only as the
            // emptiness test.
            ArrayList<CallerIdEntry> list = loadEntries(cursor);
            this.adapter = new CallerIdAdapter(context, list);
            AlertDialog.Builder builder = AppAlertDialog
                    .createKeyBlockingBuilder(this.context)
                    .setCustomTitle(dialogTitle);
            View view = li.inflate(R.layout.caller_id_dialog_layout, null);
            ListView listView = (ListView) view.findViewById(R.id.listview);
            listView.setAdapter(this.adapter);
            builder.setView(view);
            g.a(listView, this);
            this.dialog = builder.create();
        } else
        {
            AlertDialog.Builder builder = AppAlertDialog
                    .createKeyBlockingBuilder(this.context)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.settings_callerid_dialog_msg_no_caller_ids)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which)
                                {
                                    // The refresh is the only action here; this dialog is not
                                    // rebuilt, so newly fetched numbers appear only in a new
                                    // CallerIdDialog.
                                    AccountPhoneNumbers
                                            .refreshPhoneNumbers(CallerIdDialog.this.context);
                                }
                            });
            this.dialog = builder.create();
        }
    }

    /**
     * Shared by the constructor and the observer so both read the same query.
     */
    private Cursor queryCursor(Context context)
    {
        return RcmProviderHelper.queryCallerIdNumbers(context);
    }

    private ArrayList<CallerIdEntry> loadEntries(Cursor cursor)
    {
        // Rewinds to before the first row because the cursor may sit on row 0 after moveToFirst or
        // elsewhere after a requery; without it the loop below would skip rows.
        cursor.moveToPosition(-1);

        ArrayList<CallerIdEntry> list = new ArrayList<CallerIdEntry>();

        // The map is rebuilt when missing or empty so the lookups below never run on a null map.
        if (this.labelMap == null || this.labelMap.isEmpty())
        {
            this.loadLabels(this.context);
        }

        while (cursor.moveToNext())
        {
            CallerIdEntry entry = new CallerIdEntry();
            entry.number = cursor.getString(cursor
                    .getColumnIndex("REST_phoneNumber"));
            entry.displayText = PhoneParserProvider
                    .formatLocalCanonical(entry.number);
            // A usage type with no matching key gives a null typeTag, since HashMap.get returns
            // null for absent keys.
            entry.typeTag = this.labelMap.get(cursor.getString(cursor
                    .getColumnIndex("REST_usageType")));
            entry.label = cursor.getString(cursor
                    .getColumnIndex("label"));
            // A row without a custom label falls back to its type tag; e.g. an empty label with
            // the main-number type string shows the main-number tag.
            if (TextUtils.isEmpty(entry.label))
            {
                entry.label = entry.typeTag;
            }
            list.add(entry);
        }

        return list;
    }

    /**
     * Replaces labelMap with nine type-to-tag pairs read from string resources; if two type
     * strings were equal, the later put would overwrite the earlier one.
     */
    private void loadLabels(Context context)
    {
        Resources resources = context.getResources();
        this.labelMap = new HashMap<String, String>();
        this.labelMap.put(
                resources.getString(R.string.callerid_type_main_number),
                resources.getString(R.string.callerid_tag_main_number));
        this.labelMap
                .put(resources
                                .getString(R.string.callerid_type_main_company_number),
                        resources
                                .getString(R.string.callerid_tag_main_company_number));
        this.labelMap
                .put(resources
                                .getString(R.string.callerid_type_additional_company_number),
                        resources
                                .getString(R.string.callerid_tag_additional_company_number));
        this.labelMap.put(
                resources.getString(R.string.callerid_type_company_number),
                resources.getString(R.string.callerid_tag_company_number));
        this.labelMap.put(
                resources.getString(R.string.callerid_type_company_fax_number),
                resources
                        .getString(R.string.callerid_tag_company_fax_number));
        this.labelMap.put(
                resources.getString(R.string.callerid_type_direct_number),
                resources.getString(R.string.callerid_tag_direct_number));
        this.labelMap.put(
                resources.getString(R.string.callerid_type_forwarded_number),
                resources
                        .getString(R.string.callerid_tag_forwarded_number));
        this.labelMap
                .put(resources
                                .getString(R.string.callerid_type_forwarded_company_number),
                        resources
                                .getString(R.string.callerid_tag_forwarded_company_number));
        this.labelMap
                .put(resources
                                .getString(R.string.callerid_type_contact_center_number),
                        resources
                                .getString(R.string.callerid_tag_contact_center_number));
    }

    /**
     * Can be called any time after construction because both constructor branches create the
     * dialog.
     */
    public void makeCancelable()
    {
        this.dialog.setCanceledOnTouchOutside(true);
    }

    public void show()
    {
        FlurryEvents.logEventWithDefaults("CallerID Settings Opened");

        // A fresh observer is created on each call and registered only when a cursor exists;
        // onDismiss relies on this field to unregister it.
        this.observer = new CallerIdObserver();
        if (this.cursor != null)
        {
            ReleaseLogger.info(TAG, "Register observer");
            this.cursor.registerContentObserver(this.observer);
        }
        this.dialog.show();
    }

    /**
     * Replaces the dialog's dismiss listener; the constructor registers none, so onDismiss below
     * runs only if this object is passed here.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        this.dialog.setOnDismissListener(listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
        String callerId = null;

        // Positions at or past the entry count are the extra blocked row; e.g. with three numbers
        // the list shows four rows and position 3 selects "anonymous".
        if (position >= adapter.getEntries().size())
        {
            callerId = "anonymous";

            if (targetText != null)
            {
                targetText.setTag("anonymous");
                targetText.setText(this.context.getResources().getString(
                        R.string.caller_id_blocked_text));
            }
        } else
        {
            CallerIdEntry entry = adapter.getEntry(position);
            callerId = entry != null ? entry.number : null;
            if (targetText != null)
            {
                targetText.setTag(entry.number);
                targetText.setText(entry.displayText);
            }
        }

        // Saving happens before the change check, so re-selecting the current ID still writes it
        // back.
        if (this.saveSelection)
        {
            RcmProviderHelper.saveCallerId(this.context, callerId, true);
        }

        // Log a "change of caller id" event to Flurry if the current caller id
        // has changed.
        if (!this.currentCallerId.equals(callerId))
        {
            FlurryEvents.logEventWithNamedParam("CallerID Changed", "Entries",
                    this.source);
        }

        if (SharedState.debugEnabled)
        {
            Logger3.info(TAG, "User: Selected caller id " + callerId);
        }

        if (this.dialog != null)
        {
            this.dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Without a cursor no observer was registered, so there is nothing to undo.
        if (cursor == null)
        {
            return;
        }
        // A null observer means show() was never called or cleanup already ran, since the finally
        // block nulls it.
        if (this.observer == null)
        {
            return;
        }
        try
        {
            ReleaseLogger.info(TAG, "UnRegister observer");
            this.cursor.unregisterContentObserver(this.observer);
        } catch (Throwable e)
        {
            Logger3.errorWithStack(TAG,
                    "onDestroy(): unregisterContentObserver() failed: ", e);
        } finally
        {
            // Runs even when unregistering throws; nulling both fields makes a second dismissal
            // return early at the checks above.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
                cursor = null;
                observer = null;
            }
        }
    }

    /**
     * Renders each caller ID with its label as a radio row, followed by one extra row for the
     * blocked ID.
     */
    private final class CallerIdAdapter extends BaseAdapter
    {
        private ArrayList<CallerIdEntry> entries;
        private LayoutInflater inflater;

        public CallerIdAdapter(Context context, ArrayList<CallerIdEntry> entries)
        {
            this.entries = entries;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList<CallerIdEntry> getEntries()
        {
            return entries;
        }

        /**
         * Swaps the list without notifying; the observer calls notifyDataSetChanged right after.
         */
        public void setEntries(ArrayList<CallerIdEntry> entries)
        {
            this.entries = entries;
        }

        @Override
        public int getCount()
        {
            // Both branches yield entries.size() + 1: three entries give four rows, and zero
            // entries give only the blocked row.
            return this.entries.size() != 0 ? this.entries.size() + 1 : 1;
        }

        @Override
        public Object getItem(int position)
        {
            return getEntry(position);
        }

        public CallerIdEntry getEntry(int position)
        {
            // Returns null for the blocked row so callers can tell it apart from a real number.
            return position >= entries.size() ? null : entries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Inflates and attaches a holder only for new views; recycled views reuse the holder
            // stored in their tag.
            if (view == null)
            {
                view = inflater.inflate(
                        R.layout.simple_list_item_single_choice, parent, false);
                CallerIdViewHolder holder = new CallerIdViewHolder();
                holder.titleView = (TextView) view
                        .findViewById(android.R.id.text1);
                holder.subtitleView = (TextView) view
                        .findViewById(android.R.id.text2);
                holder.radioButton = (RadioButton) view
                        .findViewById(R.id.btnSelect);
                view.setTag(holder);
            }

            // The row after the last number is the "blocked" caller id.
            if (position >= entries.size())
            {
                CallerIdViewHolder holder = (CallerIdViewHolder) view.getTag();
                holder.titleView
                        .setText(CallerIdDialog.this.context.getResources()
                                .getString(R.string.caller_id_blocked_text));
                // The subtitle is hidden here and made visible in the other branch because a
                // recycled view may previously have shown either kind of row.
                holder.subtitleView.setVisibility(View.GONE);
                holder.radioButton.setChecked(currentCallerId
                        .equals("anonymous"));
            } else
            {
                CallerIdViewHolder holder = (CallerIdViewHolder) view.getTag();
                CallerIdEntry entry = getEntry(position);

                holder.titleView.setText(entry.displayText);
                holder.subtitleView.setText(entry.label);
                holder.subtitleView.setVisibility(View.VISIBLE);
                // Only the row whose raw number equals currentCallerId is checked; this is
                // re-evaluated on every bind, so a changed currentCallerId shows after
                // notifyDataSetChanged.
                if (currentCallerId.equals(entry.number))
                {
                    holder.radioButton.setChecked(true);
                } else
                {
                    holder.radioButton.setChecked(false);
                }
            }
            return view;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that calls show(), so onChange
     * runs there and can touch the adapter and cursor directly.
     */
    private final class CallerIdObserver extends ContentObserver
    {
        public CallerIdObserver()
        {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            // A null cursor field leads to a new query; otherwise the existing cursor is refreshed
            // in place before entries are rebuilt.
            if (cursor == null)
            {
                cursor = queryCursor(context);
            } else
            {
                cursor.requery();
            }

            ArrayList<CallerIdEntry> list = loadEntries(cursor);

            Logger3.verbose(TAG, "CallerIDObserver list.size=" + list.size());
            // An expired current ID is replaced with the stored setting so the check marks follow
            // an ID that is still valid.
            if (RcmProviderHelper.isCallerIdExpired(context, currentCallerId))
            {
                currentCallerId = RcmProviderHelper.getCallerId(context);
            }

            // adapter is null in the error-dialog case, where there is no list to update.
            if (adapter != null)
            {
                adapter.setEntries(list);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches the row's child views so recycled rows skip repeated findViewById calls.
     */
    private static final class CallerIdViewHolder
    {
        public TextView titleView;
        public TextView subtitleView;
        public RadioButton radioButton;
    }

    /**
     * number is the raw value saved and compared; displayText is its local canonical form; label
     * is the subtitle, falling back to typeTag.
     */
    private static final class CallerIdEntry
    {
        String number;
        String typeTag;
        String label;
        String displayText;
    }
}
