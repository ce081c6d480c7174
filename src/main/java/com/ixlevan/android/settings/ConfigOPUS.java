/*
 * Shows an Opus settings screen whose controls mirror values held in MediaSettings. onCreate fills
 * each toggle and the packet-loss field from MediaSettings and attaches one listener per control.
 * Each toggle handler reads the control's state back from the view tree, writes it to the default
 * SharedPreferences under a fixed key, then updates MediaSettings. The Opus enable toggle updates
 * MediaSettings only. The packet-loss field is checked and saved both when it loses focus and in
 * onPause, by the same rules.
 */
package com.ixlevan.android.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.wtl.client.media.MediaSettings;

public class ConfigOPUS extends RCMActivity implements AdapterView.OnItemSelectedListener{
	/**
	 * Tag passed to every Logger3 call in this screen.
	 */
	private String logTag = "ConfigOPUS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or every lookup returns null and
		// the casts throw.
		setContentView(R.layout.activity_config_opus);
		
		// -------------- ENABLE/DISABLE OPUS ----------------
        ((TextView) (findViewById(R.id.config_screen_configure_opus_enable).findViewById(R.id.toggle_name))).setText(R.string.config_screen_configure_opus_enable_label);
        ((ToggleButton)(findViewById(R.id.config_screen_configure_opus_enable).findViewById(R.id.toggle))).setChecked(MediaSettings.useopus());
        // Each row is looked up first by its container id and then by toggle_name or toggle,
        // because those child ids repeat in every row and a direct lookup would hit only the first
        // match.
        g.a(findViewById(R.id.config_screen_configure_opus_enable).findViewById(R.id.toggle), new View.OnClickListener() {
            public void onClick(View v) {
                // The checked state is read after the click, so it already holds the new value.
                boolean enabled = ((ToggleButton)(ConfigOPUS.this.findViewById(R.id.config_screen_configure_opus_enable).findViewById(R.id.toggle))).isChecked();
                // No preference key is written for this toggle, unlike the others below.
                MediaSettings.setUseopus(enabled);
                Logger3.info(logTag,"opus debug: useopus="
						+ enabled
						+ " . New opus setting is not saved into local config file ");
            }

        });
        
        // ------------------ USE OUTGOING FEC ---------------------------
        ((TextView) (findViewById(R.id.config_screen_configure_outgoing_fec_enable).findViewById(R.id.toggle_name))).setText(R.string.config_screen_configure_outgoing_fec_enable_label);
        ((ToggleButton)(findViewById(R.id.config_screen_configure_outgoing_fec_enable).findViewById(R.id.toggle))).setChecked(MediaSettings.useOutgoingFEC());
        g.a(findViewById(R.id.config_screen_configure_outgoing_fec_enable).findViewById(R.id.toggle), new View.OnClickListener() {
            public void onClick(View v) {
                boolean enabled = ((ToggleButton)(ConfigOPUS.this.findViewById(R.id.config_screen_configure_outgoing_fec_enable).findViewById(R.id.toggle))).isChecked();
                // commit writes synchronously, so the stored value is on disk before MediaSettings
                // changes.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ConfigOPUS.this).edit();
				editor.putBoolean("opus_outgoing_fec_on_off", enabled);
				editor.commit();
                // The preference is stored first, then the in-memory setting is changed to match
                // it.
                MediaSettings.setUseOutgoingFEC(enabled);
                Logger3.info(logTag,"opus debug: useOutgoingFEC="
						+ enabled);
            }

        });
        
        // ------------------ USE INCOMING FEC ---------------------------
        ((TextView) (findViewById(R.id.config_screen_configure_incoming_fec_enable).findViewById(R.id.toggle_name))).setText(R.string.config_screen_configure_incoming_fec_enable_label);
        ((ToggleButton)(findViewById(R.id.config_screen_configure_incoming_fec_enable).findViewById(R.id.toggle))).setChecked(MediaSettings.useIncomingFEC());
        g.a(findViewById(R.id.config_screen_configure_incoming_fec_enable).findViewById(R.id.toggle), new View.OnClickListener() {
            public void onClick(View v) {
                boolean enabled = ((ToggleButton)(ConfigOPUS.this.findViewById(R.id.config_screen_configure_incoming_fec_enable).findViewById(R.id.toggle))).isChecked();
                // Same steps as the outgoing FEC row, with its own key.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ConfigOPUS.this).edit();
				editor.putBoolean("opus_incoming_fec_on_off", enabled);
				editor.commit();
                MediaSettings.setUseIncomingFEC(enabled);
                Logger3.info(logTag,"opus debug: useIncomingFEC="
						+ enabled);
            }

        });
        
        // ------------------ Use VBR ---------------------------
        ((TextView) (findViewById(R.id.config_screen_configure_vbr_enable).findViewById(R.id.toggle_name))).setText(R.string.config_screen_configure_vbr_enable_label);
        ((ToggleButton)(findViewById(R.id.config_screen_configure_vbr_enable).findViewById(R.id.toggle))).setChecked(MediaSettings.useVBR());
        g.a(findViewById(R.id.config_screen_configure_vbr_enable).findViewById(R.id.toggle), new View.OnClickListener() {
            public void onClick(View v) {
                boolean enabled = ((ToggleButton)(ConfigOPUS.this.findViewById(R.id.config_screen_configure_vbr_enable).findViewById(R.id.toggle))).isChecked();
                // VBR uses the key opus_vbr_on_off, which is separate from the VBR UI log key
                // further down.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ConfigOPUS.this).edit();
				editor.putBoolean("opus_vbr_on_off", enabled);
				editor.commit();
                MediaSettings.setUseVBR(enabled);
                Logger3.info(logTag,"opus debug: useVBR="
						+ enabled);
            }
        });
        
        //------------------- use Silk only --------------------------
        ((TextView) (findViewById(R.id.config_screen_configure_silk_only_enable).findViewById(R.id.toggle_name))).setText(R.string.config_screen_configure_silk_only_enable_label);
        ((ToggleButton)(findViewById(R.id.config_screen_configure_silk_only_enable).findViewById(R.id.toggle))).setChecked(MediaSettings.useSilkOnly());
        g.a(findViewById(R.id.config_screen_configure_silk_only_enable).findViewById(R.id.toggle), new View.OnClickListener() {
            public void onClick(View v) {
                boolean enabled = ((ToggleButton)(ConfigOPUS.this.findViewById(R.id.config_screen_configure_silk_only_enable).findViewById(R.id.toggle))).isChecked();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ConfigOPUS.this).edit();
				// Silk-only follows the same save-then-apply order under opus_silk_only_on_off.
				editor.putBoolean("opus_silk_only_on_off", enabled);
				editor.commit();
                MediaSettings.setUseSilkOnly(enabled);
                Logger3.info(logTag,"opus debug: useSilkOnly="
						+ enabled);
            }
        });
        
        // -------------------- Packet loss ---------------------
        ((EditText) (findViewById(
				R.id.config_screen_opus_packet_loss_digit)))
				.setText(String.valueOf(MediaSettings.getExpectedPacketLoss()));
        // The field holds the expected packet loss as plain digits and is checked only when focus
        // leaves it, not on every keystroke.
        g.a(findViewById(R.id.config_screen_opus_packet_loss_digit), new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus does nothing; only losing focus triggers the check and save.
				if (!hasFocus) {
					// Used when parsing fails, so empty or non-numeric text counts as 15; for
					// example, "abc" with a current setting of 20 stores 15.
					int expectedPacketLoss = 15;
					try {
						expectedPacketLoss = Integer
								.parseInt(((EditText) ConfigOPUS.this
										.findViewById(R.id.config_screen_opus_packet_loss_digit))
										.getText().toString());
					} catch (Exception e) {
						// unparsable input falls back to the default
					}
					// Accepts only 0 to 49 and skips the write when unchanged; "60" or "-1" is
					// ignored, "49" is stored, and with a current 15 an entry of 15 writes
					// nothing.
					if ((expectedPacketLoss != MediaSettings.getExpectedPacketLoss()) && expectedPacketLoss >= 0 && expectedPacketLoss < 50) {
						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(ConfigOPUS.this)
								.edit();
						// Stored under opus_packet_loss so later reads of the preference see the
						// same number.
						editor.putInt("opus_packet_loss", expectedPacketLoss);
						editor.commit();
						// MediaSettings changes only after the commit, matching the order used by
						// the toggles.
						MediaSettings.setExpectedPacketLoss(expectedPacketLoss);
                        Logger3.info(logTag,"opus debug: ExpectedPacketLoss="
									+ expectedPacketLoss);
					}
				}
			}

		});
        
        //-------------------- VBR UI ---------------------------------------
        ((TextView) (findViewById(R.id.config_screen_configure_vbr_UI_enable).findViewById(R.id.toggle_name))).setText(R.string.config_screen_configure_vbr_UI_enable_label);
        ((ToggleButton)(findViewById(R.id.config_screen_configure_vbr_UI_enable).findViewById(R.id.toggle))).setChecked(MediaSettings.getVBRUILog());
        // The VBR UI row uses getVBRUILog and setVBRUILog rather than the VBR getters and setters.
        g.a(findViewById(R.id.config_screen_configure_vbr_UI_enable).findViewById(R.id.toggle), new View.OnClickListener() {
            public void onClick(View v) {
                boolean enabled = ((ToggleButton)(ConfigOPUS.this.findViewById(R.id.config_screen_configure_vbr_UI_enable).findViewById(R.id.toggle))).isChecked();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ConfigOPUS.this).edit();
				// Key vbr_ui_log_on_off holds this flag.
				editor.putBoolean("vbr_ui_log_on_off", enabled);
				editor.commit();
                MediaSettings.setVBRUILog(enabled);
                Logger3.info(logTag,"opus debug: vbrUILog="
						+ enabled);
            }
        });
	}
	

	/**
	 * Empty body; selecting an item has no effect on any setting.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Empty body, kept only to satisfy the listener interface.
	 */
	public void onNothingSelected(AdapterView<?> parent) {

	}
	
	@Override
	public void onPause() {
		// The superclass pause step runs before the packet-loss value is read.
		super.onPause();
		// The field may still hold focus when the screen is left, so its focus handler may never
		// run; this repeats the same parse with the same fallback of 15.
		int expectedPacketLoss = 15;
		try {
			expectedPacketLoss = Integer
					.parseInt(((EditText) this
							.findViewById(R.id.config_screen_opus_packet_loss_digit))
							.getText().toString());
		} catch (Exception e) {
			// unparsable input falls back to the default
		}
		// Same rule as the focus handler: 0 to 49 and different from the current value. A value
		// already saved on focus loss matches MediaSettings and is not written twice.
		if (expectedPacketLoss != MediaSettings.getExpectedPacketLoss() && expectedPacketLoss >= 0 && expectedPacketLoss < 50) {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putInt("opus_packet_loss", expectedPacketLoss);
			editor.commit();
			MediaSettings.setExpectedPacketLoss(expectedPacketLoss);
            Logger3.info(logTag,"opus debug: ExpectedPacketLoss="
						+ expectedPacketLoss);
		}
	}
	
}
