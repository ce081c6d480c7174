/*
 * Lists the recipients of one outbox fax, named by the FAX_OUT_OUTBOX_ID extra, and opens
 * CommonEventDetailActivity for a chosen recipient. onCreate loads a cursor of the outbox's phones
 * through FaxOutDAO. With no rows it closes, with one row it goes straight to that recipient's
 * detail and closes, and only with two or more rows does it show the list. The cursor belongs to
 * the activity, is shared with RecipientsAdapter and is closed in onDestroy. Each resume asks
 * OutboxSync to sync the outbox.
 */
package com.ixlevan.android.faxout;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class OutBoxViewRecipientsActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

	private ListView recipientList = null;
    private String outboxId = null;
    /**
     * Opened in onCreate and backing the adapter; closed only in onDestroy, which also covers the
     * early finish paths.
     */
    private Cursor recipientCursor = null;

	// ----------------------------------------------------------------------------
	// LifeCircle Methods
	// ----------------------------------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        
        if (intent != null && intent.hasExtra("com.ixlevan.android.intent.extra.FAX_OUT_OUTBOX_ID")) {        	
            this.outboxId = intent.getStringExtra("com.ixlevan.android.intent.extra.FAX_OUT_OUTBOX_ID");
            this.recipientCursor =  FaxOutDAO.getOutboxToPhoneCursor(this, outboxId);
            
            // Close if no recipient found
            if (recipientCursor == null || recipientCursor.getCount() == 0) {
            	// A null cursor or zero rows leaves nothing to show, so the screen closes at once.
            	finish();
            	return;
            }
            
            // Jump directly to detail if only one recipient found
            if (recipientCursor.getCount() == 1) {
            	// With one recipient the detail opens with the multiple-recipients extra false and
            	// the phone id read from column 0, and this list never appears.
            	openRecipientDetail(recipientCursor.getInt(0), false);
            	finish();
            	return;
            }
            
            initViews();
            RecipientsAdapter adapter = new RecipientsAdapter();
            recipientList.setAdapter(adapter);
        } else {
            finish();
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including a return from a recipient's detail, so the outbox is
		// resynced each time.
		OutboxSync.syncOutboxByNumber(this, outboxId);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onDestroy() {
        
        // The isClosed check avoids closing the cursor a second time.
        if (this.recipientCursor != null && !this.recipientCursor.isClosed()) {
        	this.recipientCursor.close();
        }	
        
        super.onDestroy();
	}
	
    // ----------------------------------------------------------------------------
    // HeaderButtons Methods
    // ----------------------------------------------------------------------------    
    @Override public void onRightButtonClick() {}
    @Override public void onRightSecondButtonClick() { }
    @Override public void onExtraButtonClick() { }
    @Override public void onTitleClick() {}
    
    @Override
    public void onBackButtonClick() {
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    @Override
    public void onBackPressed() {
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }    
    
	/**
	 * Returns true for a failed validation result other than code -2147483646.
	 */
	protected boolean isInvalidName(int validationResult) {
		return (MessageValidator.isFailureCode(validationResult) && validationResult != MessageValidator.VALIDATION_OK);
	}
    
	
    protected class RecipientsAdapter extends ResourceCursorAdapter {

        public RecipientsAdapter() {
        	// Binds to recipientCursor, the same cursor onDestroy closes.
        	super(OutBoxViewRecipientsActivity.this, R.layout.outbox_recipient_item, recipientCursor);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            
            // Caches the two child views in the row's tag so bindView can skip findViewById on
            // recycled rows.
            RecipientViewHolder viewHolder = new RecipientViewHolder();             
            viewHolder.nameView = (TextView) view.findViewById(R.id.outbox_item_name);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.outbox_item_icon);   
            
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	if (cursor == null)
        		return;

        	RecipientViewHolder viewHolder = (RecipientViewHolder) view.getTag();
        	
        	// Column 4 holds the recipient's name and column 5 the number; column 0 below is the
        	// phone id.
        	String name = cursor.getString(4);
        	String number = cursor.getString(5);

	        String displayName;
	        // A flagged validation result shows the number formatted by formatLocalCanonical. Any
	        // other result shows the raw name.
	        if (isInvalidName(MessageValidator.getValidationResult(context, name, true)))
	        	displayName = PhoneParserProvider.formatLocalCanonical(number);
	        else
	        	displayName = name;

			viewHolder.nameView.setText(displayName);        			

        	// Captured on each bind, so a recycled row's icon handler points at its current
        	// recipient; the listener on the next line opens the detail with the
        	// multiple-recipients extra true.
        	final int phoneId = cursor.getInt(0);
        	com.appdynamics.eumagent.runtime.g.a(viewHolder.iconView, new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
	            	openRecipientDetail(phoneId, true);
				}
			});
        }
    }
    
    /**
     * Static, so holders keep no reference to the activity; one per inflated row.
     */
    static class RecipientViewHolder {
    	TextView nameView;
    	ImageView iconView;
    }    
    
    private void initViews() {
		// Sets content view
		setContentView(R.layout.outbox_view_recipients);
		
		HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
		headerView.setButtonsClickCallback(this);
        
		// Instantiates views.
		this.recipientList = (ListView) findViewById(R.id.listView);
    }    
    
    /**
     * Puts outboxId and the given phone id into the detail intent; the other extras are the same
     * fixed values for every recipient, and this method does not finish the activity.
     */
    private void openRecipientDetail(int phoneId, boolean multiRecipient) {
        Intent intent = new Intent(this, CommonEventDetailActivity.class);
        intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_OUTBOX_ID", outboxId);
        intent.putExtra("com.ixlevan.android.intent.extra.OUT_OUTBOX_PHONE_ID", phoneId);
        intent.putExtra("com.ixlevan.android.intent.extra.OUT_OUTBOX_MULTIPLE_RECIPIENTS", multiRecipient);

        intent.putExtra("com.ixlevan.android.intent.extra.event_detail_flurry_event_name", "Documents -> Outbox -> Right Arrow Icon");
        intent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", 3);
        intent.putExtra("com.ixlevan.android.intent.extra.event_detail_from_msg_type", MessageInfo.MessageType.FAX.ordinal());        
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
        
        startActivity(intent);
    } 
}
