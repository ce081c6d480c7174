/*
 * Lets the user switch audio processing features (AGC, EC/AECM, NS, high-pass filter, and RX
 * NS/AGC) and pick their modes. Each change is applied at once to MediaSettings and stored in the
 * default SharedPreferences. Toggle rows are seeded from MediaSettings getters; each click commits
 * one boolean key and then resends the whole flag group, re-reading the flags it did not change.
 * Six spinners are filled from string arrays and positioned by enum ordinal, and onItemSelected
 * dispatches on the spinner id, turns the position back into an enum constant, applies it and
 * stores the position as an int. Choosing an EC mode also shows or hides the AECM mode box.
 */
package com.ixlevan.android.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.webrtc.DigitalSoundProcessing;
import com.ixlevan.wtl.client.media.MediaSettings;

/**
 * Registers itself as the item-selected listener of all six spinners, so every mode change arrives
 * in onItemSelected and is told apart only by the spinner's view id.
 */
public class ConfigWebRTCAudioProcessing extends SwipeBackActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Container of the AECM mode spinner. Only onItemSelected changes its visibility, when the EC
	 * mode spinner reports a selection; onCreate never sets it.
	 */
	private View aecmModeBox;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_webrtc_audio_processing_activity);
				
		// These are locals because later code tells spinners apart through parent.getId(), so the
		// ids here must match the case labels in onItemSelected.
		final Spinner aecmModeSpinner = (Spinner) findViewById(R.id.config_screen_webrtc_aecm_mode);
		final Spinner ecModeSpinner = (Spinner) findViewById(R.id.config_screen_webrtc_ec_mode);
		final Spinner nsModeSpinner = (Spinner) findViewById(R.id.config_screen_webrtc_ns_mode);
		final Spinner rxNsModeSpinner = (Spinner) findViewById(R.id.config_screen_webrtc_rx_ns_mode);
		final Spinner agcModeSpinner = (Spinner) findViewById(R.id.config_screen_webrtc_agc_mode);
		final Spinner rxAgcModeSpinner = (Spinner) findViewById(R.id.config_screen_webrtc_rx_agc_mode);

		aecmModeBox = findViewById(R.id.config_screen_webrtc_aecm_mode_box);
		
		// Every toggle row holds a label and a toggle with the shared ids toggle_name and toggle.
		// Each lookup goes through the row id first, because a search from the activity root would
		// return whichever row's toggle it finds first.
		final TextView agcLabel = (TextView) findViewById(R.id.config_screen_webrtc_ap_agc).findViewById(R.id.toggle_name);
		agcLabel.setText(R.string.config_screen_configure_webrtc_agc_label);
		final ToggleButton agcToggle = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_agc).findViewById(R.id.toggle);
		// The starting state comes from MediaSettings rather than from SharedPreferences, so the
		// screen shows what the media layer holds right now.
		agcToggle.setChecked(MediaSettings.isAgcEnabled());
		g.a(findViewById(R.id.config_screen_webrtc_ap_agc).findViewById(R.id.toggle), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle is found again inside the handler, and its state is read after the
				// click has already flipped it.
				ToggleButton agcToggle2 = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_agc).findViewById(R.id.toggle);
				final boolean checked = agcToggle2.isChecked();
				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this);
				final SharedPreferences.Editor e = prefs.edit();
				// commit() writes synchronously on the UI thread before MediaSettings is updated.
				e.putBoolean("wtl_digital_sound_processing_agc", checked);
				e.commit();			
				
				// Across this file's calls, setSettings takes the three TX flags in the order
				// AECM, NS, AGC. The two that did not change are re-read from MediaSettings, so
				// swapping positions would silently flip another feature.
				MediaSettings.setSettings(MediaSettings.isAecmEnabled(), MediaSettings.isNsEnabled(), checked);
			}			
		});		
		
		final TextView ecLabel = (TextView) findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle_name);
		ecLabel.setText(R.string.config_screen_configure_webrtc_ec_label);
		final ToggleButton ecToggle = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle);
		ecToggle.setChecked(MediaSettings.isAecmEnabled());
		g.a(findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton ecToggle2 = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle);
				final boolean checked = ecToggle2.isChecked();
				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this);
				final SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("wtl_digital_sound_processing_aecm", checked);
				e.commit();			
				
				// AECM is the first argument here; NS and AGC keep their current MediaSettings
				// values.
				MediaSettings.setSettings(checked, MediaSettings.isNsEnabled(), MediaSettings.isAgcEnabled());
			}			
		});		
		
		final TextView ecnewLabel = (TextView) findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle_name);
		ecnewLabel.setText(R.string.config_screen_configure_webrtc_ec_label);
		final ToggleButton ecnewToggle = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle);
		ecnewToggle.setChecked(MediaSettings.isAecmEnabled());
		g.a(findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton ecToggle2 = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle);
				final boolean checked = ecToggle2.isChecked();
				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this);
				final SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("wtl_digital_sound_processing_aecm", checked);
				e.commit();			
				
				MediaSettings.setSettings(checked, MediaSettings.isNsEnabled(), MediaSettings.isAgcEnabled());
			}			
		});		
		
		final TextView nsLabel = (TextView) findViewById(R.id.config_screen_webrtc_ap_ns).findViewById(R.id.toggle_name);
		nsLabel.setText(R.string.config_screen_configure_webrtc_ns_label);
		final ToggleButton nsToggle = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_ns).findViewById(R.id.toggle);
		nsToggle.setChecked(MediaSettings.isNsEnabled());
		g.a(findViewById(R.id.config_screen_webrtc_ap_ns).findViewById(R.id.toggle), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton nsToggle2 = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_ns).findViewById(R.id.toggle);
				final boolean checked = nsToggle2.isChecked();
				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this);
				final SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("wtl_digital_sound_processing_ns", checked);
				e.commit();			
				
				// NS is the middle argument; AECM and AGC keep their current values.
				MediaSettings.setSettings(MediaSettings.isAecmEnabled(), checked, MediaSettings.isAgcEnabled());
			}			
		});		

		final TextView highPassfilter = (TextView) findViewById(R.id.config_screen_webrtc_ap_highpass).findViewById(R.id.toggle_name);
		highPassfilter.setText(R.string.config_screen_configure_webrtc_highpass_filter_label);
		final ToggleButton highPassfilterToggle = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_highpass).findViewById(R.id.toggle);
		highPassfilterToggle.setChecked(MediaSettings.isHighpassFilter());
		g.a(findViewById(R.id.config_screen_webrtc_ap_highpass).findViewById(R.id.toggle), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton highPassfilterToggle2 = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_highpass).findViewById(R.id.toggle);
				final boolean checked = highPassfilterToggle2.isChecked();
				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this);
				final SharedPreferences.Editor e = prefs.edit();
				// Key spelling is kept as written; it must match the key that the stored value is
				// read from elsewhere.
				e.putBoolean("wtl_digital_sound_processing_hightpass_filter", checked);
				e.commit();	
								
				// The high-pass filter has its own setter and is not part of the setSettings
				// triple.
				MediaSettings.setHighpassFilter(checked);				
			}			
		});
		
        final TextView agcRxLabel = (TextView) findViewById(R.id.config_screen_webrtc_ap_rx_agc).findViewById(R.id.toggle_name);
        agcRxLabel.setText(R.string.config_screen_configure_webrtc_rx_agc_label);
        final ToggleButton agcRxToggle = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_rx_agc).findViewById(R.id.toggle);
        agcRxToggle.setChecked(MediaSettings.isAgcRxEnabled());
        g.a(findViewById(R.id.config_screen_webrtc_ap_rx_agc).findViewById(R.id.toggle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton agcRxToggle2 = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_rx_agc).findViewById(R.id.toggle);
                final boolean checked = agcRxToggle2.isChecked();
                
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this);
                final SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("wtl_digital_sound_processing_agc_rx", checked);
                e.commit();             
                
                // RX flags travel as a pair, NS first and AGC second; only AGC changes here, and
                // NS is re-read.
                MediaSettings.setSettingsRx(MediaSettings.isNsRxEnabled(), checked);
            }           
        });     
        
        final TextView nsRxLabel = (TextView) findViewById(R.id.config_screen_webrtc_ap_rx_ns).findViewById(R.id.toggle_name);
        nsRxLabel.setText(R.string.config_screen_configure_webrtc_rx_ns_label);
        final ToggleButton nsRxToggle = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_rx_ns).findViewById(R.id.toggle);
        nsRxToggle.setChecked(MediaSettings.isNsRxEnabled());
        g.a(findViewById(R.id.config_screen_webrtc_ap_rx_ns).findViewById(R.id.toggle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton nsRxToggle2 = (ToggleButton) findViewById(R.id.config_screen_webrtc_ap_rx_ns).findViewById(R.id.toggle);
                final boolean checked = nsRxToggle2.isChecked();
                
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this);
                final SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("wtl_digital_sound_processing_ns_rx", checked);
                e.commit();
                
                // NS is the first argument of setSettingsRx; AGC RX keeps its current value.
                MediaSettings.setSettingsRx(checked, MediaSettings.isAgcRxEnabled());
            }           
        });             
		
        // Row i of each string array must match ordinal i of the enum the spinner maps to, since
        // setSelection uses ordinal() and onItemSelected indexes values() by position. For
        // example, an AECM mode with ordinal 1 selects row 1, and picking row 1 stores
        // AecmModes.values()[1] and the int 1.
        final ArrayAdapter<CharSequence> aecmModeAdapter = ArrayAdapter.createFromResource(this, R.array.config_screen_configure_webrtc_aecm_mode, android.R.layout.simple_spinner_item);
        
        aecmModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        aecmModeSpinner.setAdapter(aecmModeAdapter);
        aecmModeSpinner.setSelection(MediaSettings.getAecmMode().ordinal());        
        
        final ArrayAdapter<CharSequence> ecModeAdapter = ArrayAdapter.createFromResource(this, R.array.config_screen_configure_webrtc_ec_mode, android.R.layout.simple_spinner_item);
        
        ecModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        ecModeSpinner.setAdapter(ecModeAdapter);
        ecModeSpinner.setSelection(MediaSettings.getEcMode().ordinal());        
                
        final ArrayAdapter<CharSequence> nsModeAdapter = ArrayAdapter.createFromResource(this, R.array.config_screen_configure_webrtc_ns_mode, android.R.layout.simple_spinner_item);
        
        nsModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        nsModeSpinner.setAdapter(nsModeAdapter);
        nsModeSpinner.setSelection(MediaSettings.getNsMode().ordinal());
        
		final ArrayAdapter<CharSequence> agcModeAdapter = ArrayAdapter.createFromResource(this, R.array.config_screen_configure_webrtc_agc_mode, android.R.layout.simple_spinner_item);
        
        agcModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        agcModeSpinner.setAdapter(agcModeAdapter);
        agcModeSpinner.setSelection(MediaSettings.getAgcMode().ordinal());        
        
        // The RX NS spinner reuses the NS mode array and maps back through NsModes, so both arrays
        // must keep the NsModes order.
        final ArrayAdapter<CharSequence> nsRxModeAdapter = ArrayAdapter.createFromResource(this, R.array.config_screen_configure_webrtc_ns_mode, android.R.layout.simple_spinner_item);
        
        nsRxModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        rxNsModeSpinner.setAdapter(nsRxModeAdapter);
        rxNsModeSpinner.setSelection(MediaSettings.getNsRxMode().ordinal());
        
        // The RX AGC spinner likewise reuses the AGC mode array and AgcModes.
        final ArrayAdapter<CharSequence> agcRxModeAdapter = ArrayAdapter.createFromResource(this, R.array.config_screen_configure_webrtc_agc_mode, android.R.layout.simple_spinner_item);
        
        agcRxModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        rxAgcModeSpinner.setAdapter(agcRxModeAdapter);
        rxAgcModeSpinner.setSelection(MediaSettings.getAgcRxMode().ordinal());
		
        // Listeners are attached only after every adapter and initial selection is in place, so
        // setting up the spinners here calls no listener.
        aecmModeSpinner.setOnItemSelectedListener(this);
        nsModeSpinner.setOnItemSelectedListener(this);
        agcModeSpinner.setOnItemSelectedListener(this);
        rxNsModeSpinner.setOnItemSelectedListener(this);
        rxAgcModeSpinner.setOnItemSelectedListener(this);
        ecModeSpinner.setOnItemSelectedListener(this);    
	}
	
	/**
	 * Each case maps pos through the matching enum's values(), applies it to MediaSettings and
	 * puts pos under its key; all cases share the one editor, which is committed once at the end.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor e = prefs.edit();
		switch(parent.getId()) {
			case R.id.config_screen_webrtc_agc_mode: {
				// Position 2, for example, becomes AgcModes.values()[2]; a position beyond the
				// enum's length throws ArrayIndexOutOfBoundsException before anything is stored.
				MediaSettings.setAgcMode(DigitalSoundProcessing.AgcModes.values()[pos]);
				e.putInt("wtl_digital_sound_processing_agc_mode", pos);	
				break;
			}
			case R.id.config_screen_webrtc_rx_agc_mode: {
				MediaSettings.setAgcRxMode(DigitalSoundProcessing.AgcModes.values()[pos]);
				e.putInt("wtl_digital_sound_processing_agc_rx_mode", pos);
				break;
			}
			case R.id.config_screen_webrtc_ns_mode: {
				MediaSettings.setNsMode(DigitalSoundProcessing.NsModes.values()[pos]);
				e.putInt("wtl_digital_sound_processing_ns_mode", pos);
				break;
			}
			case R.id.config_screen_webrtc_ec_mode: {
				DigitalSoundProcessing.EcModes curEcMode = DigitalSoundProcessing.EcModes.values()[pos];
				// The AECM mode box is shown only for the AECM echo mode, so its spinner stays
				// reachable only when that mode is active.
				if (curEcMode==DigitalSoundProcessing.EcModes.AECM) {
					aecmModeBox.setVisibility(View.VISIBLE);
				} else {
					aecmModeBox.setVisibility(View.GONE);
				}
				MediaSettings.setEcMode(DigitalSoundProcessing.EcModes.values()[pos]);
				e.putInt("wtl_digital_sound_processing_ec_mode", pos);
				break;
			}
			case R.id.config_screen_webrtc_aecm_mode: {				
				MediaSettings.setAecmMode(DigitalSoundProcessing.AecmModes.values()[pos]);
				e.putInt("wtl_digital_sound_processing_aecm_mode", pos);
				break;		
			}
			case R.id.config_screen_webrtc_rx_ns_mode: {
                MediaSettings.setNsRxMode(DigitalSoundProcessing.NsModes.values()[pos]);
                e.putInt("wtl_digital_sound_processing_ns_rx_mode", pos);
                break;      
            }
		}
		// Commits whatever the matched case put; an id with no case commits an empty edit.
		e.commit();		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onBackPressed() {
		// Passes HARDWARE_BACK to registerListener before the default back handling closes the
		// screen.
		registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
		super.onBackPressed();
	}
}
