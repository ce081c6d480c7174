/*
 * Shows a dialog with preset delays of 5, 10 and 15 minutes plus a custom option. Any button press
 * logs an analytics event, dismisses the dialog, and opens an email composer. The email carries a
 * subject built from the event title and is addressed to the event's attendees and organizer. One
 * constructor pins the dialog to a top-left screen offset. The other centres it and reports
 * dismissal through DismissCallback.
 */
package com.ixlevan.android.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.appdynamics.eumagent.runtime.g;
import com.ixlevan.android.R;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.EmailComposer;

import java.util.ArrayList;
import java.util.List;

public class RunningLateDialog extends Dialog implements View.OnClickListener{
    private boolean anchorTopLeft = false;
    private int xPosition;
    private int yPosition;
    private Activity activity;
    private EventInstance event;
    private DismissCallback dismissCallback;


    /**
     * Top-left mode places the window at the given x and y offsets and sets no dismiss callback.
     */
    public RunningLateDialog(Activity activity, int x, int y, EventInstance event) {
        super(activity, R.style.IxleVan_RunningLateDialog);
        this.activity = activity;
        xPosition = x;
        yPosition = y;
        anchorTopLeft = true;
        this.event = event;
    }
    /**
     * Centred mode leaves x and y at 0. The dismiss listener forwards to the callback only when
     * one was given.
     */
    public RunningLateDialog(Activity activity, DismissCallback callback, EventInstance event) {
        super(activity, R.style.IxleVan_RunningLateDialog);
        this.activity = activity;
        anchorTopLeft = false;
        dismissCallback = callback;
        this.event = event;
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissCallback != null)
                    dismissCallback.onDismissed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.running_late_dialog);

        Window window = getWindow();
        // A transparent window background means only the layout's own drawing shows.
        window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
        if (anchorTopLeft) {
            window.setGravity(Gravity.TOP | Gravity.LEFT);
        } else
            window.setGravity(Gravity.CENTER);

        // The offsets are applied in both modes. In centred mode they are 0, so the window does
        // not shift from the centre.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.y = yPosition;
        wlp.x = xPosition;
        window.setAttributes(wlp);
        g.a(findViewById(R.id.iv_min_5), this);
        // When the window state changes, an extra spoken string is appended to the accessibility
        // event's text. Any exception is swallowed so accessibility never breaks the dialog.
        findViewById(R.id.iv_min_5).setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                try {
                    if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                        List<CharSequence> list = event.getText();
                        list.add(getContext().getString(R.string.accessibility_running_late_dialog));
                    }
                } catch (Exception ignore) {
                }
            }
        });
        g.a(findViewById(R.id.iv_min_10), this);
        g.a(findViewById(R.id.iv_min_15), this);
        g.a(findViewById(R.id.iv_min_custom), this);
        g.a(findViewById(R.id.close), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The custom and unknown ids leave this empty, so the composer opens with an empty body.
        String timeText = "";
        switch (v.getId()) {
            case R.id.iv_min_5:
                // The count is passed as a string argument into the formatted reply text.
                timeText = activity.getString(R.string.calendar_reply_email_content_text, "5");
                FlurryEvents.logEventWithNamedParam("Meetings Running Late",
                        "Options", "5 mins");
                break;
            case R.id.iv_min_10:
                timeText = activity.getString(R.string.calendar_reply_email_content_text, "10");
                FlurryEvents.logEventWithNamedParam("Meetings Running Late",
                        "Options", "10 mins");
                break;
            case R.id.iv_min_15:
                timeText = activity.getString(R.string.calendar_reply_email_content_text, "15");
                FlurryEvents.logEventWithNamedParam("Meetings Running Late",
                        "Options", "15 mins");
                break;
            case R.id.iv_min_custom:
                FlurryEvents.logEventWithNamedParam("Meetings Running Late",
                        "Options", "Custom");
                break;
            default:
                break;

        }
        // Dismissing first also fires the dismiss callback, in centred mode, before the composer
        // is opened.
        dismiss();
        sendRunningLateEmail(timeText);
    }

    /**
     * Builds the subject from the event title and the recipient list from the event's attendees
     * and organizer, then hands them to EmailComposer.
     */
    private void sendRunningLateEmail(String content){
        EmailComposer composer = new EmailComposer(activity);
        String subject;
        // Fall back to the default title if the meeting has no subject.
        if(event.title==null || event.title.trim().length()==0)
            subject = activity.getString(R.string.calendar_reply_email_title_text_default);
        else
            subject = activity.getString(R.string.calendar_reply_email_title_text, event.title);

        List<String> attendeeEmails = new ArrayList<>();

        // The organizer's address is added only when it is non-empty and not already an attendee
        // email, which avoids a duplicate recipient. The match is exact and case-sensitive.
        String organizer = event.organizer;
        boolean isOrganizerAdded = false;

        // Attendees with a null or empty email are skipped. For example, attendees "a@x", "" and
        // "b@x" with organizer "b@x" give ["a@x", "b@x"], while organizer "c@x" gives ["a@x",
        // "b@x", "c@x"].
        for(Attendee attendee:event.attendees){
            if(!TextUtils.isEmpty(attendee.email)){
                attendeeEmails.add(attendee.email);
                if (TextUtils.equals(organizer, attendee.email)){
                    isOrganizerAdded = true;
                }
            }

        }
        if(!isOrganizerAdded && !TextUtils.isEmpty(organizer)){
            attendeeEmails.add(organizer);
        }

        // If no address was found, a zero-length array is still passed to the composer.
        String[] emailString = attendeeEmails.toArray(new String[attendeeEmails.size()]);

        composer.compose(emailString, subject, content, null);
    }

    public interface DismissCallback{
        void onDismissed();
    }
}
