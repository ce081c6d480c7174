/*
 * Shows the held calls passed in the launching intent as a list and returns the user's choice to
 * the caller as an activity result. onCreate reads the parcelable list and binds each row's name,
 * elapsed time and two click targets. Both targets go to finishWith, which sets RESULT_OK with the
 * call id and an end flag and closes the screen.
 */
package com.ixlevan.android.voip;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;

import java.util.ArrayList;

/**
 * Lists the calls on hold. Tapping a call answers with its "id" to switch to it; its end button
 * answers with "id" and "end" to hang it up.
 */
public class VoipOnHoldCallsListActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voip_on_hold_calls_list);
        ArrayList<VoipOnHoldCall> calls = getIntent().getParcelableArrayListExtra("ON_HOLD_CALL_LIST");
        // A launch without the extra leaves calls null, so an empty list is put in its place and
        // the adapter always has a list to count.
        if (calls == null) {
            calls = new ArrayList<>();
        }
        ListView list = (ListView) findViewById(R.id.on_hold_call_list);
        list.setAdapter(new ArrayAdapter<VoipOnHoldCall>(this, R.layout.voip_on_hold_call_item, calls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the ListView offers one; inflating with attachToRoot
                // false leaves attaching the row to the ListView.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.voip_on_hold_call_item, parent, false);
                final VoipOnHoldCall call = getItem(position);
                ((TextView) view.findViewById(R.id.on_hold_call_name)).setText(call.displayName);
                // Seconds since the call started on the elapsed-realtime clock, clamped at zero
                // for a start time ahead of now; e.g. a start 95,400 ms ago gives 95, shown as
                // "01:35". A start time of 0 or less shows empty text.
                long seconds = Math.max(0, (SystemClock.elapsedRealtime() - call.callStartTime) / 1000);
                ((TextView) view.findViewById(R.id.on_hold_call_duration)).setText(
                        call.callStartTime > 0 ? DateUtils.formatElapsedTime(seconds) : "");
                // Listeners are set again on every bind, so a recycled row acts on the call it now
                // shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWith(call.callId, false);
                    }
                });
                view.findViewById(R.id.on_hold_call_end).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWith(call.callId, true);
                    }
                });
                return view;
            }
        });
    }

    /**
     * "id" is the chosen call; "end" is false to switch to it and true to hang it up.
     */
    private void finishWith(long callId, boolean end) {
        Intent result = new Intent();
        result.putExtra("id", callId);
        result.putExtra("end", end);
        setResult(RESULT_OK, result);
        finish();
    }
}
