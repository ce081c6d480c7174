/*
 * Shows one codec set, wide band or narrow band, as a list with each codec's priority, and lets
 * the user edit those priorities in memory before saving them. onCreate loads the stored
 * priorities for the chosen set. refreshList then rebuilds the whole list: it sorts the array,
 * adds a header, one row per codec and the action rows. Editing a row changes the Codec object in
 * the array and rebuilds the list. Loading defaults replaces the array. Nothing is stored until
 * Save writes every codec and calls CodecHelper.selectCodecsForNetwork.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.wtl.support.CodecHelper;
import com.ixlevan.wtl.client.media.Codec;

import java.util.Arrays;

public class ConfigVOIPCodecActivity extends SwipeBackActivity {

    /**
     * This flag chooses which codec set is loaded, shown, reset to defaults and saved. onCreate
     * always overwrites it from the intent.
     */
    private boolean wideBand = false;
    /**
     * This array is the working copy that every row edits in place. Loading defaults replaces it,
     * and Save writes it out.
     */
    private Codec[] codecs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to true, so the activity opens the wide-band set unless the
        // caller passes false.
        this.wideBand = this.getIntent().getBooleanExtra("is_wide_band", true);

        // A null or empty result makes refreshList finish the activity.
        this.codecs = RcmProviderHelper.loadFixedCodecPriorities(this, this.wideBand);     // load previously set codec priorities

        // The layout must be set before refreshList, because refreshList looks up
        // codec_config_body in it.
        setContentView(R.layout.voip_codec_config_layout);

        refreshList();
    }

    private void refreshList()
    {
        // With no codecs to show, the activity closes before it builds any rows.
        if (this.codecs == null || this.codecs.length == 0)
        {
            Logger.warn("[RC]ConfigVOIPCodecActivity", "codec set empty or null");
            finish();
            return;
        }
        // The array is sorted in place on every rebuild, so a row whose priority changed can move.
        // The order comes from Codec.CodecInfoComparator.
        Arrays.sort(this.codecs, new Codec.CodecInfoComparator());

        LinearLayout list = (LinearLayout) findViewById(R.id.codec_config_body);
        // All old rows are removed first, so a rebuild does not add the header, codec rows and
        // action rows a second time.
        list.removeAllViewsInLayout();

        // 1 codecs tab
        TextView headerLabel = new TextView(this);
        if (wideBand) {
            headerLabel.setText(R.string.config_screen_voip_codec_wideband_header);
        } else {
            headerLabel.setText(R.string.config_screen_voip_codec_narrowband_header);
        }
        headerLabel.setTextColor(android.graphics.Color.WHITE);
        headerLabel.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        headerLabel.setBackgroundResource(R.drawable.listheader);
        headerLabel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        list.addView(headerLabel);

        for (Codec codecInfo : this.codecs)
        {
            View codecListRow = View.inflate(this, R.layout.list_row, null);

            codecListRow.setEnabled(true);
            ((TextView)codecListRow.findViewById(R.id.name)).setText(codecInfo.getTitle());
            TextView label = (TextView)codecListRow.findViewById(R.id.label);
            label.setEnabled(true);
            // A priority of 0 is shown in red as disabled. Any other value is shown with the
            // priority label. For example, priority 5 shows the label text followed by " 5".
            if (codecInfo.getCurrentPriority() == 0)
            {
                label.setText(R.string.config_screen_voip_codec_disabled_label);
                label.setTextColor(Color.RED);
            } else {
                label.setText(this.getString(R.string.config_screen_voip_codec_priority_label) + " " + codecInfo.getCurrentPriority());
                label.setTextColor(getResources().getColor(R.color.text_color_highlight));
            }
            // The tag carries the Codec object, so the click handler edits the exact object held
            // in the codecs array.
            codecListRow.setTag(codecInfo);
            g.a(codecListRow, new OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        final LayoutInflater factory = LayoutInflater.from(ConfigVOIPCodecActivity.this);
                        final View codecSetPriorityLayout = factory.inflate(R.layout.voip_codec_config_priority_dialog_layout, null);

                        final Codec codecInfoRecord = (Codec)v.getTag();  // for which codec is this?
                        EditText editText = ((EditText)codecSetPriorityLayout.findViewById(R.id.voip_codec_set_priority_edit_text));
                        // The edit field is prefilled with the current priority and the cursor is
                        // placed at its end. For example, priority 12 gives the text "12" with the
                        // cursor at position 2.
                        editText.setText("" + codecInfoRecord.getCurrentPriority());
                        int pos = editText.length();
                        Selection.setSelection(editText.getText(), pos);

                        // The dialog has no builder buttons. It is closed only by the Set button
                        // inside the inflated layout, or by cancelling.
                        final AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(ConfigVOIPCodecActivity.this)
                                .setTitle(R.string.config_screen_voip_codec_priority_set_title)
                                .setMessage(R.string.config_screen_voip_codec_priority_set_message)
                                .setView(codecSetPriorityLayout)
                                .setIcon(R.drawable.symbol_exclamation)
                                .setCancelable(true)
                                .create();

                        g.a(codecSetPriorityLayout.findViewById(R.id.voip_codec_set_priority_button), new OnClickListener ()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                String value  = ((TextView)codecSetPriorityLayout.findViewById(R.id.voip_codec_set_priority_edit_text)).getText().toString().trim();  // get value as a string
                                int newPriority = 0;
                                // Text that is not a number, including empty text, shows a toast
                                // and leaves the dialog open.
                                try { newPriority = Integer.parseInt(value); } catch (Throwable e) {Toast.makeText(ConfigVOIPCodecActivity.this, "Invalid value", Toast.LENGTH_LONG).show(); return;} // not a number -> do nothing!
                                // Accepted values are 0 to 255 inclusive, after trimming; for
                                // example " 7 " becomes 7. Values such as 256 or -1 are rejected
                                // and the dialog stays open.
                                if (newPriority > 255 || newPriority < 0)
                                {
                                    Toast.makeText(ConfigVOIPCodecActivity.this, "Invalid value", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // Any error from dismiss is ignored, so the new value is still
                                // applied.
                                try {dialog.dismiss();}catch(Throwable e) {}

                                // Entering the same value only closes the dialog. A different
                                // value changes the shared Codec object and rebuilds the list. The
                                // change is not stored until Save.
                                if (codecInfoRecord.getCurrentPriority() != newPriority)
                                {
                                    codecInfoRecord.setCurrentPriority(newPriority);
                                    refreshList();    // refresh the list, which will automatically resort it if necessary
                                }
                            }
                        });
                        dialog.show();
                    } catch (Throwable e)
                    {
                       Toast.makeText(ConfigVOIPCodecActivity.this, "Dialog creation error : " + e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            list.addView(codecListRow);
        }

        // 2 actions
        TextView headerLabel2 = new TextView(this);
        headerLabel2.setText(R.string.config_screen_voip_codec_action_header);
        headerLabel2.setTextColor(android.graphics.Color.WHITE);
        headerLabel2.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        headerLabel2.setBackgroundResource(R.drawable.listheader);
        headerLabel2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        list.addView(headerLabel2);

        View actionRowLoad = View.inflate(this, R.layout.list_row, null);
        actionRowLoad.setEnabled(true);
        ((TextView)actionRowLoad.findViewById(R.id.name)).setText(R.string.config_screen_voip_codec_load_defaults_name);

        // Tapping this row replaces the whole array with the built-in defaults for the current
        // band, throwing away unsaved edits. The defaults are shown but not stored until Save.
        g.a(actionRowLoad, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                if (wideBand) {
                    codecs = Codec.getDefaultsForWideBand();
                } else {
                    codecs = Codec.getDefaultsForNarrowBand();
                }
                Toast.makeText(ConfigVOIPCodecActivity.this,  ConfigVOIPCodecActivity.this.getString(R.string.config_screen_voip_codec_priority_set_loaded_prompt),  Toast.LENGTH_SHORT).show();
                refreshList();
            }
        });

        list.addView(actionRowLoad);

        View actionRowSave = View.inflate(this, R.layout.list_row, null);
        actionRowSave.setEnabled(true);
        ((TextView)actionRowSave.findViewById(R.id.name)).setText(R.string.config_screen_voip_codec_save_name);
        ((TextView)actionRowSave.findViewById(R.id.label)).setText(R.string.config_screen_voip_codec_save_label);
        g.a(actionRowSave, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                // The array is checked again here because the defaults action may have replaced it
                // since the last rebuild.
                if (codecs == null || codecs.length == 0) {
                    Logger.warn("[RC]ConfigVOIPCodecActivity", "codec set empty or null");
                    finish();
                    return;
                }
                for (Codec codecInfo : codecs)
                {
                    // Each codec is written on its own, for the band chosen when the screen was
                    // opened.
                    RcmProviderHelper.setCodecPriority(ConfigVOIPCodecActivity.this, codecInfo, wideBand);
                }

                Toast.makeText(ConfigVOIPCodecActivity.this,  ConfigVOIPCodecActivity.this.getString(R.string.config_screen_voip_codec_priority_set_saved_prompt),  Toast.LENGTH_SHORT).show();

                // After the priorities are stored, CodecHelper.selectCodecsForNetwork is called
                // with this activity.
                CodecHelper.selectCodecsForNetwork(ConfigVOIPCodecActivity.this);
            }
        });
        list.addView(actionRowSave);
    }

    @Override
    protected void onDestroy() {
        // Every destroy passes HARDWARE_BACK to registerListener before the superclass teardown.
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onDestroy();
    }
}
