/*
 * Builds a read-only list of feature notes from a nested typed-array resource whose id arrives in
 * the "screens" intent extra, and on launch can also hand off to a VoIP call screen or show a
 * language conflict dialog. onCreate obtains the outer array, loadItems turns each inner array
 * into a WhatsNewItem, the outer array is recycled, and WhatsNewListAdapter then renders the items
 * list by position. Intent extras decide whether back sends the task to the background, whether
 * active calls are checked and whether the conflict dialog appears. The OK button finishes with
 * RESULT_FIRST_USER, while the header's left button finishes without setting a result.
 */
package com.ixlevan.android.whatsnew;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.R;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends RCMFragmentActivity implements HeaderViewBase.HeaderButtons
{
    /**
     * Filled once by loadItems during onCreate; the adapter reads it by position and reports its
     * size as the row count.
     */
    private List<WhatsNewItem> items = new ArrayList<>();
    /**
     * Outer array whose elements are ids of inner arrays; valid only from its creation in onCreate
     * until it is recycled right after loadItems.
     */
    private TypedArray pageResources;
    /**
     * Set from the "go_to_background_on_back" extra; when true, back moves the task behind others
     * instead of finishing, and the header's left image is hidden.
     */
    private boolean goToBackgroundOnBack;

    /**
     * Returns a fresh list of every call from PhoneManager whose state is neither FINISHED nor
     * TERMINATED, so callers get a snapshot they can index into.
     */
    private List<TelephonyCall> getActiveCalls()
    {
        List<TelephonyCall> ret = new ArrayList<>();

        for (TelephonyCall call : PhoneManager.calls())
        {
            if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED)
            {
                ret.add(call);
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whats_new_layout);
        Logger3.info("[RC]WhatsNewActivity", "WhatsNewActivity onCreate");

        // A missing extra yields 0, and a real resource id is never 0, so this case ends the
        // screen with the same RESULT_FIRST_USER code that the OK button sets.
        int screensResource = getIntent().getIntExtra("screens", 0);
        if (screensResource == 0)
        {
            Logger3.error("[RC]WhatsNewActivity", "whats new no resource");
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }

        pageResources = getResources().obtainTypedArray(screensResource);
        List<TelephonyCall> activeCalls = getActiveCalls();
        goToBackgroundOnBack = getIntent().getBooleanExtra("go_to_background_on_back", false);
        boolean shouldCheckVoIP = getIntent().getBooleanExtra("should_check_voip_calls", false);
        boolean shouldCheckPresenceConflict = getIntent().getBooleanExtra("show_conflict_dialog", false);
        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setButtonsClickCallback(this);
        header.setTitleLayoutOnClickListener(null);

        // The listener passed to g.a with the OK button finishes with RESULT_FIRST_USER.
        g.a((Button) findViewById(R.id.btn_ok), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishWithResult();
            }
        });

        RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);

        // Three header set-ups: background-on-back hides the left image and leaves the bottom
        // layout as inflated; tablets hide the left image and show the bottom layout; phones show
        // the left image, whose click finishes, and remove the bottom layout.
        if (goToBackgroundOnBack)
        {
            header.setLeftImageVisible(false);
        }
        else
        {
            if (ActivityUtils.isTablet())
            {
                header.setLeftImageVisible(false);
                bottomLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                header.setLeftImageVisible(true);
                bottomLayout.setVisibility(View.GONE);
            }
        }
        IxleVanApp app = (IxleVanApp) getApplication();

        // Runs only when the extra asks for it and at least one unfinished call exists; the call
        // whose id matches the notification's current call id is preferred, and the first active
        // call is used otherwise.
        if (shouldCheckVoIP && activeCalls.size() > 0)
        {
            TelephonyCall activeCall = null;
            long currentCall = RcmStatusNotification.getInstance().getCurrentCallId();

            for (TelephonyCall call : getActiveCalls())
            {
                if (currentCall == call.getId())
                {
                    activeCall = call;
                }
            }

            if (activeCall == null)
            {
                activeCall = activeCalls.get(0);
            }
            Intent voipIntent;

            // An incoming call still in INITIAL state opens VoipInCall with its id and the
            // active-call count; any other call opens VoipCallStatusActivity with type 2 and the
            // incoming-info key for incoming calls, or type 1 and the outgoing-id key for outgoing
            // ones.
            if (activeCall.callInfo().isIncoming() && activeCall.state() == CallState.INITIAL)
            {
                voipIntent = new Intent(this, VoipInCall.class);
                voipIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, activeCall.getId());
                voipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_INCOMING_CALL_INFO_CALL_COUNT", getActiveCalls().size());
            }
            else
            {
                voipIntent = new Intent(this, VoipCallStatusActivity.class);
                if (activeCall.callInfo().isIncoming())
                {
                    voipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 2);
                    voipIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, activeCall.getId());
                }
                else
                {
                    voipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 1);
                    voipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", activeCall.getId());
                }
            }
            Intent app_source = getIntent();
            // Only for a launch not replayed from recent history that is an ACTION_VIEW with a
            // file or content URI does the app get its restart-pending flag set, before the call
            // screen starts.
            if (app_source != null && (app_source.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
            {
                if (app_source.getAction() != null && Intent.ACTION_VIEW.equals(app_source.getAction()))
                {
                    if ("file".equals(app_source.getScheme()) || "content".equals(app_source.getScheme()))
                    {
                        app.setRestartPending(true);
                    }
                }
            }
            startActivity(voipIntent);
        }
        // Order matters: loadItems reads pageResources, so recycling must come after it, and the
        // adapter created next reads only the items list.
        loadItems();
        pageResources.recycle();
        WhatsNewListAdapter adapter = new WhatsNewListAdapter();
        ((ListView) findViewById(R.id.whats_new_list)).setAdapter(adapter);
        if (shouldCheckPresenceConflict)
        {
            // The dialog is built over this activity with the locale reported by the locale
            // provider and the device/app language conflict string.
            LoginScreen.showConflictDialog(this, LocaleManager.getInstance().getLocaleProvider().getLocale(getApplicationContext()), R.string.lang_conflict_device_and_app);
        }
    }

    private void finishWithResult()
    {
        // Same code as the missing-resource path in onCreate, so a caller sees it for both a
        // normal dismissal and an aborted launch.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Each outer index gives one item in the same order, so an outer array of three entries yields
     * three rows; inside each inner array, index 0 is the icon, 1 the title string and 2 the
     * content string, and indices 1 and 2 must name string resources for getString to succeed.
     */
    private void loadItems()
    {
        int length = pageResources.length();
        for (int i = 0; i < length; i++)
        {
            WhatsNewItem newItem = new WhatsNewItem();
            int itemId = pageResources.getResourceId(i, 0);
            TypedArray itemContent = getResources().obtainTypedArray(itemId);

            newItem.title = getResources().getString(itemContent.getResourceId(1, 0));
            newItem.content = getString(itemContent.getResourceId(2, 0));
            newItem.iconResId = itemContent.getResourceId(0, 0);
            // Each inner array is released as soon as its three ids are read, while the outer
            // array stays open for the next iteration.
            itemContent.recycle();

            items.add(newItem);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (goToBackgroundOnBack)
        {
            moveTaskToBack(true);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Plain data per row; title and content hold HTML markup that getView parses.
     */
    private class WhatsNewItem
    {
        public String title;
        public String content;
        public int iconResId;
    }

    private class WhatsNewListAdapter extends BaseAdapter
    {
        /**
         * Returning false for every position makes the rows unclickable and unselectable.
         */
        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        public WhatsNewItem getEntry(int idx)
        {
            return items.get(idx);
        }

        @Override
        public Object getItem(int position)
        {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as ids because the list never changes after onCreate.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            WhatsNewItem entry = getEntry(position);
            View v = convertView;

            // A recycled row already carries its ItemViewHolder in the tag, so inflation and
            // findViewById happen only for new rows.
            if (convertView == null)
            {
                v = LayoutInflater.from(WhatsNewActivity.this).inflate(R.layout.whats_new_list_item, null, false);
                ItemViewHolder holder = new ItemViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.content = (TextView) v.findViewById(R.id.eventContent);
                holder.title = (TextView) v.findViewById(R.id.eventTitle);
                v.setTag(holder);
            }
            ItemViewHolder holder = (ItemViewHolder) v.getTag();
            holder.title.setText(Html.fromHtml(entry.title));
            holder.icon.setImageResource(entry.iconResId);

            // Title and content are both parsed as HTML, so tags in the string resources become
            // styled spans rather than literal text.
            Spanned html = Html.fromHtml(entry.content);
            SpannableStringBuilder buffer = new SpannableStringBuilder(html);

            holder.content.setText(buffer);
            return v;
        }
    }

    private class ItemViewHolder
    {
        public ImageView icon;
        public TextView title;
        public TextView content;
    }

    /**
     * Only the left header button has behaviour; this and the other empty callbacks exist to
     * satisfy HeaderViewBase.HeaderButtons.
     */
    @Override
    public void onRightButtonClick()
    {

    }

    @Override
    public void onRightSecondButtonClick()
    {

    }

    @Override
    public void onLeftSecondButtonClick()
    {

    }

    @Override
    public void onLeftButtonClick()
    {
        // Finishes without calling setResult, unlike the OK button.
        finish();
    }

    @Override
    public void onExtraButtonClick()
    {

    }
}
