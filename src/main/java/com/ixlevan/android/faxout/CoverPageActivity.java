/*
 * Lets the user pick a fax cover page and type a note, then returns both to the caller as activity
 * result extras. loadFromIntent reads the starting row index and note, builds the shared
 * CoverPageTable and fills the views. The picker dialog from setupPicker then swaps the row, and
 * confirmAndFinish validates the note before packing index and note into the result. Row index 0
 * is handled as no cover page throughout: it hides the preview, note and hint, and validateNote
 * empties the note. The keyboard is hidden when the note loses focus, when the preview is touched
 * and when the picker is opened.
 */
package com.ixlevan.android.faxout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class CoverPageActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

	private ViewGroup coverPanel;
	private ViewGroup previewPanel;
	private ImageView coverImage;
	private TextView nameText;
	private EditText noteEdit;
	private TextView hintText;
	/**
	 * Built in loadFromIntent and handed to the picker; stays null when the starting intent
	 * carries no extras.
	 */
	private CoverPageTable coverPageTable;
	/**
	 * A row of coverPageTable, not a page id; read by the picker, by validateNote and by the
	 * result.
	 */
	private int coverPageIndex;
	private CoverPageSelectDialog picker;
	
    // ----------------------------------------------------------------------------
    // LifeCircle Methods
    // ----------------------------------------------------------------------------	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Sets the content view and instantiates views
        initViews();
        // initViews must run first because loadFromIntent writes into the views it looks up;
        // setupPicker comes after because the picker is built with the table that loadFromIntent
        // loads.
        loadFromIntent(getIntent());
        
        setupPicker();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onBackPressed() {
        // Passes HARDWARE_BACK to registerListener before the default back handling runs, while
        // the header back button passes BACK.
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

 
    // ----------------------------------------------------------------------------
    // HeaderButtons Methods
    // ----------------------------------------------------------------------------    
    @Override public void onRightButtonClick() { confirmAndFinish(); }
    @Override public void onRightSecondButtonClick() { }
    @Override public void onExtraButtonClick() { }
    @Override public void onTitleClick() { }

    @Override
    public void onBackButtonClick() {
        // Header back is a cancel: the caller receives RESULT_CANCELED with no data, so any picker
        // choice or note edit is dropped.
        registerListener(GoBackTracker.DismissMethod.BACK);
    	cancelAndFinish();
    }  
    
    // --------------------------------------------------------------------------
    // Pretty stuff
    // --------------------------------------------------------------------------    
    private void initViews() {
        // Sets content view
        setContentView(R.layout.fax_cover_page_content);
        
        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
        headerView.setButtonsClickCallback(this);
        // This right button is the one whose click reaches confirmAndFinish through
        // onRightButtonClick.
        headerView.setRightText(R.string.dialing_plan_header_done);
        headerView.setTitleLayoutOnClickListener(null);
        
        coverPanel = (ViewGroup) findViewById(R.id.cover_page_panel);
        // The listener built here hides the keyboard and then passes the current row to
        // picker.show.
        com.appdynamics.eumagent.runtime.g.a(coverPanel, new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		hideKeyboard();
        		picker.show(coverPageIndex);
			}
		});
        
        previewPanel = (ViewGroup) findViewById(R.id.preview_panel);
        previewPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
					hideKeyboard();
				// Returning false leaves the touch unconsumed, so the panel's normal touch
				// handling still runs after the keyboard is hidden on ACTION_DOWN.
				return false;
			}
		});
        
        coverImage = (ImageView) findViewById(R.id.imageview_cover_page);
        nameText = (TextView) findViewById(R.id.txt_cover_page_name);
        noteEdit = (EditText) findViewById(R.id.edittext_note);
        hintText = (TextView) findViewById(R.id.edittext_hint);

        // Losing focus, for example through clearFocus in hideKeyboard, also hides the keyboard.
        com.appdynamics.eumagent.runtime.g.a(noteEdit, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	if (!hasFocus)
            		hideKeyboard();
            }
        });   

        // Add text change listener to automatically change the first letter to upper case
        noteEdit.addTextChangedListener(new TextWatcher() {
        	// Set when the note was empty just before an edit and cleared only after a non-empty
        	// result is checked, so emptying the note arms capitalization again.
        	boolean emptyAtStart;
        	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Marks edits that start from empty text, such as the first typed character or the
				// note set in loadFromIntent, which runs after this watcher is installed.
				if (TextUtils.isEmpty(s))
					emptyAtStart = true;
			}
			@Override
			public void afterTextChanged(Editable editable) {
				if (editable == null || TextUtils.isEmpty(editable.toString()))
					return;
				
				if (emptyAtStart) {
					char firstLetter = editable.charAt(0);
					
					if (Character.isLowerCase(firstLetter)) {
						// Example: typing h into an empty note turns it into H. setText re-enters
						// this watcher, but the nested pass sees an upper-case letter and only
						// clears the flag.
						CharSequence newText = editable.replace(0, 1, String.valueOf(Character.toUpperCase(firstLetter)));
						noteEdit.setText(newText);
						
						// setText moves the cursor back to the start, so it is put at the end
						// again to keep typing in order.
						Selection.setSelection(noteEdit.getText(), noteEdit.getText().length());
					}
					emptyAtStart = false;
				}				
			}  
		});
	    
	}   
    
	/**
	 * Keeps the visible label and both accessibility descriptions in step with the chosen row;
	 * used on load and after each picker choice.
	 */
	private void showName(String name) {
		nameText.setText(name);
		coverPanel.setContentDescription(getString(R.string.accessibility_cover_page, name));
		coverImage.setContentDescription(name);
	}
    
    // --------------------------------------------------------------------------
    // Intent and picker setup
    // --------------------------------------------------------------------------    
    private void loadFromIntent(Intent intent) {
        // Without extras nothing is loaded, so the table, the views' contents and the picker's
        // table all depend on the caller passing at least one extra.
        if (intent != null && intent.getExtras() != null){
        	coverPageTable = CoverPageLoader.load(this);
        	
        	// Without the index extra, coverPageIndex keeps its field default of 0, the
        	// no-cover-page row, rather than the table's default row.
        	if (intent.hasExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX"))
                this.coverPageIndex = intent.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", coverPageTable.getDefaultRow());
        	
        	if (intent.hasExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE"))
        		noteEdit.setText(intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE"));
        	
        	// Example: an index of 7 against a 4-row table is past the end and falls back to the
        	// default row, keeping getName and getPreview inside the array.
        	if (coverPageIndex >= coverPageTable.getRowCount())
        		coverPageIndex = coverPageTable.getDefaultRow();  // data change recovery
        	
        	// Only hides; showing the three views again is left to the picker listener when a
        	// non-zero row is chosen.
        	if (coverPageIndex == 0){
        		previewPanel.setVisibility(View.GONE);
        		noteEdit.setVisibility(View.GONE);
        		hintText.setVisibility(View.GONE);
        	}
        	
        	showName(coverPageTable.getName(this, coverPageIndex));
        	coverImage.setImageDrawable(coverPageTable.getPreview(this, coverPageIndex));
        }
    }
    
    /**
     * Must run after loadFromIntent, since the dialog gets the table reference held at this
     * moment.
     */
    private void setupPicker(){
    	picker = new CoverPageSelectDialog(this, coverPageTable);
    	picker.setListener(new CoverPageSelectDialog.CoverPageSelectListener() {
			@Override
			public void onCoverPageSelected(int newCoverPageIndex) {
				// Index, label, preview and note visibility are updated together so the row and
				// what is shown never disagree, then the dialog is dismissed here.
				coverPageIndex = newCoverPageIndex;
				showName(coverPageTable.getName(CoverPageActivity.this, coverPageIndex));
				coverImage.setImageDrawable(coverPageTable.getPreview(CoverPageActivity.this, coverPageIndex));
				
	        	if (newCoverPageIndex == 0){
	        		previewPanel.setVisibility(View.GONE);
	        		noteEdit.setVisibility(View.GONE);
					hintText.setVisibility(View.GONE);
	        	} else {
	        		previewPanel.setVisibility(View.VISIBLE);
	        		noteEdit.setVisibility(View.VISIBLE);
					hintText.setVisibility(View.VISIBLE);
	        	} 
				
				picker.dismiss();
			}			
		});
    }
    
    // --------------------------------------------------------------------------
    // Action
    // --------------------------------------------------------------------------    
	private void cancelAndFinish() {
		setResult(RESULT_CANCELED, null);
		finish();
	}
	
    private void confirmAndFinish(){
    	// A failed check leaves the activity open with the length dialog showing and nothing
    	// returned.
    	if (validateNote()) {
	    	Intent resultData = new Intent();

	    	// Reuses the same extra keys loadFromIntent reads, so index and note travel in and out
	    	// under one name each.
	    	resultData.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", coverPageIndex);
	    	// Read after validateNote, so for row 0 the note sent back is always empty.
	    	resultData.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE", noteEdit.getText().toString());      	

			// Success is reported as RESULT_FIRST_USER, not RESULT_OK, so the caller must test for
			// that code.
			setResult(RESULT_FIRST_USER, resultData);
			finish();
    	}
    }
    
    private boolean validateNote(){
    	Editable text = noteEdit.getText();
    	
    	// An empty note passes whatever the row.
    	if (TextUtils.isEmpty(text))
    		return true;
    	
    	// Row 0 takes no note: typed text is discarded instead of being checked against the limit.
    	if (coverPageIndex == 0) {
    		noteEdit.setText("");
    		return true;
    	}
    	
    	// The limit counts chars: 1024 passes, 1025 shows the error and blocks the result.
    	if (text.length() > CoverPageLoader.NOTE_MAX_LENGTH) {
    		showLengthError(R.string.cover_page_length_limit_title, R.string.cover_page_length_limit_content);
    		return false;
    	}
    	
    	return true;    	
    }
    
    private void hideKeyboard() {        
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing to hide when no view holds focus.
        if (imm == null || getCurrentFocus() == null) 
            return;
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // If the note held focus, clearing it fires its focus listener, which calls this
            // method once more.
            noteEdit.clearFocus();
        } catch (Throwable e) {
        	// Failures are logged and swallowed, so the calling action, such as opening the
        	// picker, still goes ahead.
        	Logger3.error("[App]CoverPageActivity", "hideKeyboard() : " + e.toString());
        }      
    }
    
    private void showLengthError(int titleText, int contentText) {
        // Shown from validateNote; OK only dismisses, leaving the note as typed so it can be
        // shortened.
        AppAlertDialog.createKeyBlockingBuilder(this)
		    .setTitle(titleText)
	        .setIcon(R.drawable.symbol_exclamation)
	        .setMessage(contentText)
	        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        }).create().show();
  }
       

}
