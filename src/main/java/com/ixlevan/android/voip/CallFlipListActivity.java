/*
 * Lists the current mailbox's call-flip numbers from the forwarding_number provider and lets the
 * user pick one. onCreate reads rows at once only when the stored request code is 0 and the REST
 * fetch is complete. Otherwise it may start a refresh and shows a progress dialog. Results reach
 * flipHandler in two ways: a RESTCALLFLIP broadcast carrying a result code in arg1, and a content
 * observer on the provider URI that posts arg1 = 0. The handler dismisses the dialog and then
 * either swaps in a fresh cursor or shows a styled error. Tapping a row stores the choice, returns
 * it in the result intent, logs an event and finishes, unless VoIP is set as default.
 */
package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.callflip.RestCallFlip;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.HashMap;
import java.util.Objects;

public class CallFlipListActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

  /**
   * This is overwritten in initViews from the "call_type" extra, so it is null when the launching
   * intent lacks that extra. It is only used as a property of the logged event.
   */
  private String callType = "";
  private Intent resultIntent;

  private ProgressDialog progressDialog;
  private FlipCursorAdapter flipAdapter;
  private ListView flipList;
  private TextView emptyView;
  private FlipNumberObserver numberObserver;
  /**
   * Maps the text of the compare-tag resources to the resource ids of localized labels. It is
   * filled by initTagMap and read by localizeTag.
   */
  private HashMap<String, Integer> tagLabels;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.call_flip_list);
    initViews();

    Cursor dataCursor = null;
    // getFlipRequestCode returns -100 when nothing is stored. With no stored code, the else branch
    // is taken and the progress dialog is shown.
    if (getFlipRequestCode() == 0 && RestCallFlip.isGetComplete) {
      emptyView.setText(getString(R.string.empty_message_in_flip_list));
    } else {
      Logger3.debug("[RC]CallFlipListActivity","onCreate(): Update call flip numbers.");
      // A new request is made only when the previous fetch has completed. Either way, the dialog
      // stays until flipHandler handles a message or the user cancels it.
      if (RestCallFlip.isGetComplete) {
        RestCallFlip.updateCallFlipList(this, UserSettings.getInstance().getCurrentMailboxId(), false);
      }
      // The last two arguments make the dialog indeterminate and cancelable, so the user can back
      // out of the wait.
      progressDialog = ProgressDialog.show(this, "", getString(R.string.landt_collecting_log_message), true, true);
    }

    // The cursor stays null while a fetch is pending, so the list starts empty and flipHandler
    // supplies the cursor later.
    if (RestCallFlip.isGetComplete) {
      Logger3.debug("[RC]CallFlipListActivity","onCreate(): Get flip numbers from db.");
      dataCursor = queryFlipNumbers();
    }

    // The from/to arrays name the columns, but bindView below fills both text views itself.
    flipAdapter = new FlipCursorAdapter(this,
        R.layout.call_flip_item,
        dataCursor,
        new String[]{"REST_LABEL", "REST_NUMBER"},
        new int[]{R.id.call_flip_name, R.id.call_flip_number});

    com.appdynamics.eumagent.runtime.g.a(flipList, new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
      }
    });
    flipList.setEmptyView(emptyView);
    flipList.setAdapter(flipAdapter);

    initTagMap();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    // Pending messages are removed before the handler is dropped, so handleMessage cannot run
    // against a destroyed activity's views.
    if (flipHandler != null) {
      try {
        flipHandler.removeCallbacksAndMessages(null);
      } catch (Throwable tr) {
        Logger3.errorWithStack("[RC]CallFlipListActivity", "FlipHandler removeCallbacksAndMessages", tr);
      }
      flipHandler = null;
    }
     
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    if (flipAdapter != null) {
      // changeCursor(null) closes the current cursor.
      flipAdapter.changeCursor(null);
    }
    // This undoes the observer and receiver registrations made in initViews.
    getContentResolver().unregisterContentObserver(numberObserver);
    unregisterReceiver(flipReceiver);
    super.onDestroy();
  }

  private class FlipCursorAdapter extends SimpleCursorAdapter {
    public FlipCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to);
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
      TextView nameText = (TextView)view.findViewById(R.id.call_flip_name);
      TextView numberText = (TextView)view.findViewById(R.id.call_flip_number);
      // Columns are looked up by name. The projection in queryFlipNumbers supplies all three.
      final String label = cursor.getString(cursor.getColumnIndex("REST_LABEL"));
      // The formatted number is shown, and the same formatted form is also what gets stored and
      // returned on selection.
      final String number = PhoneParserProvider.formatNumber(cursor.getString(cursor.getColumnIndex("REST_NUMBER")));
      final String restFlipNumber = cursor.getString(cursor.getColumnIndex("REST_FLIP_NUMBER"));

      nameText.setText(localizeTag(label));
      nameText.setSelected(true);
      numberText.setText(number);
      // The row keeps its REST_FLIP_NUMBER as the view tag.
      view.setTag(restFlipNumber);

      com.appdynamics.eumagent.runtime.g.a(view, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // When VoIP is the default, selection is blocked: only the warning dialog appears and
          // the activity stays open.
          if (com.ixlevan.android.settings.ClearLaunchAsDefaultActivity.isVoipSetAsDefault(CallFlipListActivity.this)) {
            new AlertDialog.Builder(CallFlipListActivity.this, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(CallFlipListActivity.this.getString(R.string.call_flip_intercept_title))
                .setMessage(CallFlipListActivity.this.getString(R.string.call_flip_intercept_message))
                .setPositiveButton(R.string.dialog_btn_ok,
                                   new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                     }
                                   }).create().show();

          } else {
            // The selection is stored and the result set before finish, so the caller receives the
            // extras.
            storeFlipSelection(number, label, restFlipNumber);

            // Return the call flip name and number as activity's result.
            resultIntent = new Intent();
            resultIntent.putExtra("REST_FLIP_NUMBER", restFlipNumber);
            resultIntent.putExtra("REST_LABEL", label);
            resultIntent.putExtra("REST_NUMBER", number);

            // The result code is RESULT_CANCELED, and the chosen entry travels in the extras.
            CallFlipListActivity.this.setResult(RESULT_CANCELED, resultIntent);
            CallFlipListActivity.this.onDataChanged();
            CallFlipListActivity.this.finish();
          }
        }
      });
    }
  }
  
  /**
   * Logs the "Flip Choose Number" event with the call type as its one property.
   */
  private void onDataChanged() {
    HashMap<String, String> props = new HashMap<String, String>();
    props.put("Call Type", callType);
    FlurryEvents.logEventWithProperties("Flip Choose Number", props);
  }
  
  /**
   * Handles the results of flip number queries.
   */
  private Handler flipHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Cancel the process bar if it is showing
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      CharSequence styledText;
      // arg1 0 means success. The observer always sends 0, while a broadcast without the
      // request-code extra yields -100 and is treated as a failure.
      if (msg.arg1 == 0) {
        // Show flip numbers list
        Logger3.error("[RC]CallFlipListActivity","mFlipHandler: get flip number successed.");
        // Removing queued what=0 messages collapses a burst of notifications into this one
        // requery.
        flipHandler.removeMessages(0);
        
        emptyView.setText(getString(R.string.empty_message_in_flip_list));
        // The new query replaces the adapter's cursor, and changeCursor closes the old one.
        flipAdapter.changeCursor(queryFlipNumbers());
      } else {
        Logger3.error("[RC]CallFlipListActivity","mFlipHandler: get flip number failed.");
        flipHandler.removeMessages(0);

        // Show error message
        emptyView.getPaint().setFakeBoldText(true);
        // The bold paint flag applies to the whole empty view, while the spans only change sizes.
        styledText = styleErrorMessage(getString(R.string.call_flip_get_data_failed));
        emptyView.setText(styledText);
      }
    }
  };

  /**
   * Splits the text at character offset 26: characters 0 to 25 get the title size and 26 to the
   * end get the message size. For a 60-character message the spans are 0..26 and 26..60. The text
   * must be at least 26 characters long, or setSpan throws.
   */
  private CharSequence styleErrorMessage(CharSequence text) {
    SpannableString spans = new SpannableString(text);
    int spanPoint = 26;
    AbsoluteSizeSpan titleSpan =
        new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.call_flip_error_title));
    spans.setSpan(titleSpan, 0, spanPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    AbsoluteSizeSpan messageSpan =
        new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.call_flip_error_msg));
    spans.setSpan(messageSpan, spanPoint, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    return spans;
  }

  private void initViews() {
    // Registering this activity as the header callback routes the header's back button to
    // onBackButtonClick.
    HeaderViewBase headerView = (HeaderViewBase)findViewById(R.id.call_log_top_tilte);
    headerView.setText(R.string.call_flip_header);
    headerView.setButtonsClickCallback(this);
    headerView.setTitleLayoutOnClickListener(null);

    flipList = (ListView)findViewById(R.id.call_flip_list);
    emptyView = (TextView)findViewById(R.id.empty_message);
    // The observer is built with flipHandler, so onChange is dispatched on that handler and posts
    // its message to the same handler.
    numberObserver = new FlipNumberObserver(flipHandler);
    long mailboxId = UserSettings.getInstance().getCurrentMailboxId();
    // With notifyForDescendants false, only changes to this exact mailbox URI trigger the
    // observer.
    getContentResolver().registerContentObserver(UriHelper.buildProviderUriForMailbox("forwarding_number", mailboxId),
        false, numberObserver);

    // RESTCALLFLIP carries fetch results. The other action closes the list when the current flip
    // finishes.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.ixlevan.android.RESTCALLFLIP");
    filter.addAction("com.ixlevan.android.intent.action.ACTION_CURRENT_FLIP_FINISHED");
    registerReceiver(flipReceiver, filter);

    callType = getIntent().getStringExtra("call_type");
  }

  private BroadcastReceiver flipReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        if (Objects.equals(intent.getAction(), "com.ixlevan.android.RESTCALLFLIP")) {
          Message msg = new Message();
          msg.what = 0;
          // The extra key is itself a string resource. The default of -100 reaches the handler's
          // failure branch.
          msg.arg1 = intent.getIntExtra(CallFlipListActivity.this.getString(R.string.call_flip_request_code),
                                        -100);
          flipHandler.sendMessage(msg);
        } else if (Objects.equals(intent.getAction(), "com.ixlevan.android.intent.action.ACTION_CURRENT_FLIP_FINISHED")) {
          // Terminate the call flip list activity in the end of the call;
          CallFlipListActivity.this.finish();
        }
      }
    }
  };

  private class FlipNumberObserver extends ContentObserver {
    private Handler handler;

    public FlipNumberObserver(Handler handler) {
      super(handler);
      this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
      // Changes made while a fetch is running are ignored, so the list is refreshed once the fetch
      // completes.
      if (RestCallFlip.isGetComplete) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = 0;
        handler.sendMessage(msg);
      }
    }
  }

  @Override
  public void onBackButtonClick() {
    // The dismiss method is recorded before finishing. A hardware back press records HARDWARE_BACK
    // instead.
    registerListener(GoBackTracker.DismissMethod.BACK);
    CallFlipListActivity.this.finish();
  }
  
  @Override
  public void onBackPressed() {
    registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
    super.onBackPressed();
  }

  public void onSearchClicked() {
    // Do nothing
  }

  public void onMenuClicked() {
    // Do nothing
  }

  public void onHomeClicked() {
    // Do nothing
  }

  public void onActionClicked() {
    // Do nothing
  }
  
  /**
   * The key is the resource string with the mailbox id appended, for example the resource text
   * followed by 42 for mailbox 42. It returns -100 when no value is stored.
   */
  private int getFlipRequestCode() {
    SharedPreferences sp = getSharedPreferences("com.ixlevan.android.login_status", MODE_PRIVATE);
    return sp.getInt(getString(R.string.call_flip_request_code)+ UserSettings.getInstance().getCurrentMailboxId(), -100);
  }

  private Cursor queryFlipNumbers() {
    String[] projection = { "_id", "REST_LABEL", "REST_FLIP_NUMBER", "REST_NUMBER" };
    Uri url = UriHelper.buildProviderUriForMailbox("forwarding_number",
        UserSettings.getInstance().getCurrentMailboxId());
    // Keeps rows whose REST_FLIP_NUMBER is below 9 and not -1. Both bounds are passed as string
    // arguments.
    Cursor cursor = getContentResolver().query(url, projection,
        "REST_FLIP_NUMBER < ? AND REST_FLIP_NUMBER != ? ", new String[]{"9", "-1"}, null);
    return cursor;
  }

  /**
   * Stores the selected flip entry in the preferences.
   */
  private void storeFlipSelection(String number, String label, String restFlipNumber) {

    // The label, formatted number and REST_FLIP_NUMBER of the chosen row are each written through
    // this preferences object.
    InMemoryPreferences prefs = new InMemoryPreferences(this);

    // call flip number
    prefs.setCallFlipNumber(number);

    // call flip label
    prefs.setCallFlipName(label);

    // rest flip number
    prefs.setRestFlipNumber(restFlipNumber);
  }

  /**
   * Keys are the texts of the compare-tag resources, so a provider label matches only when it
   * equals one of them exactly.
   */
  private void initTagMap() {
    tagLabels = new HashMap<String, Integer>();
    tagLabels.put(getText(R.string.flip_number_compare_tag_home).toString(),
        R.string.phone_tag_home);
    tagLabels.put(getText(R.string.flip_number_compare_tag_work).toString(),
        R.string.phone_tag_work);
    tagLabels.put(getText(R.string.flip_number_compare_tag_mobile).toString(),
        R.string.phone_tag_mobile);
  }

  /**
   * A label that matches no compare tag, such as a custom one, is returned unchanged. A null label
   * is also returned as null.
   */
  private String localizeTag(String tag) {
    if (tagLabels.containsKey(tag)) {
      return getText(tagLabels.get(tag)).toString();
    }

    return tag;
  }
}
