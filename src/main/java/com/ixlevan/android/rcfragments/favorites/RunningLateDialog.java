/*
 * Shows a popup of contact action buttons near the top of the screen, at a given vertical offset.
 * A bit mask picks which buttons appear: bit 1 is call, 0x10 is paging call (used only when bit 1
 * is clear), 2 is message and 4 is the btnGlip button. The info and close buttons are always
 * wired. Every button dismisses the dialog, and each action button then calls the Listener.
 * updateContact swaps the mask and the contact and re-runs the button setup on the same dialog.
 */
package com.ixlevan.android.rcfragments.favorites;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.Contact;

public class RunningLateDialog extends Dialog {

    /**
     * Callbacks for the chosen action. onDismiss is also reported for every close, including
     * closes that follow an action.
     */
    public interface Listener {
        /**
         * isPagingCall is true only when the call button was set up from the 0x10 bit.
         */
        void onCall(Contact contact, boolean isPagingCall);

        void onMessage(Contact c);

        void onGlip(Contact c);

        void onInfo(Contact contact);

        void onDismiss();
    }

    private Listener listener;
    /**
     * Pixel y position given to the window; with top gravity it is the distance from the top edge.
     */
    private int yOffset = 0;

    /**
     * Bit mask of the visible actions, read only by updateButtons.
     */
    private int actionFlags = 0;
    private Contact contact;

    /**
     * yOffset becomes the window's y position in onCreate. The dismiss listener set here makes
     * onDismiss fire however the dialog closes, including back press, an outside tap and the
     * button handlers.
     */
    public RunningLateDialog(Context context, Listener listener, int yOffset, Contact contact, int actionFlags) {
        super(context, R.style.IxleVan_RunningLateDialog);
        this.listener = listener;
        this.yOffset = yOffset;
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        this.actionFlags = actionFlags;
        this.contact = contact;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fav_action_buttons);
        Window window = getWindow();
        // A transparent background means only the button layout is seen, without a dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));
        // Top gravity makes wmlp.y count from the top edge rather than from the centre.
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.y = yOffset;
        window.setAttributes(wmlp);
        // Buttons are set up here because findViewById needs the content view set above.
        updateButtons();
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void updateButtons() {
        // Tracks whether an earlier button already received the accessibility delegate, so only
        // the first visible button adds the dialog announcement.
        boolean wasActiveButton = false;
        ImageButton imgCall = (ImageButton) findViewById(R.id.btnCall);
        // Bit 1 takes priority: with flags 0x11 the plain call button is shown and the paging
        // variant is skipped.
        if ((actionFlags & 1) == 1) {
            imgCall.setImageResource(R.drawable.ico_context_call_normal);
            imgCall.setVisibility(View.VISIBLE);
            com.appdynamics.eumagent.runtime.g.a(imgCall, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onCall(contact, false);
                    }
                }
            });
            imgCall.setContentDescription(getContext().getString(R.string.accessibility_call));
            addFavoriteAccessibility(imgCall);
            wasActiveButton = true;
        } else if ((actionFlags & 0x10) == 0x10) {
            imgCall.setImageResource(R.drawable.ico_context_paging);
            imgCall.setVisibility(View.VISIBLE);
            com.appdynamics.eumagent.runtime.g.a(imgCall, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onCall(contact, true);
                    }
                }
            });
            imgCall.setContentDescription(getContext().getString(R.string.accessibility_paging_call));
            addFavoriteAccessibility(imgCall);
            wasActiveButton = true;
        } else {
            imgCall.setVisibility(View.GONE);
        }

        View imgSms = findViewById(R.id.btnMessage);
        // For example, flags 3 show call and message and hide btnGlip, and only the call button
        // carries the announcement.
        if ((actionFlags & 2) == 2) {
            imgSms.setVisibility(View.VISIBLE);
            com.appdynamics.eumagent.runtime.g.a(imgSms, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onMessage(contact);
                    }
                }
            });
            if (!wasActiveButton) {
                addFavoriteAccessibility(imgSms);
                wasActiveButton = true;
            }
        } else {
            imgSms.setVisibility(View.GONE);
        }

        View imgGlip = findViewById(R.id.btnGlip);
        if ((actionFlags & 4) == 4){
            imgGlip.setVisibility(View.VISIBLE);
            com.appdynamics.eumagent.runtime.g.a(imgGlip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onGlip(contact);
                    }
                }
            });
            if (!wasActiveButton) {
                addFavoriteAccessibility(imgGlip);
                wasActiveButton = true;
            }
        } else {
            imgGlip.setVisibility(View.GONE);
        }

        // The info button is wired whatever the flags are.
        View imgProfile = findViewById(R.id.btnInfo);
        com.appdynamics.eumagent.runtime.g.a(imgProfile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onInfo(contact);
                }
            }
        });
        // When no action button was shown, for example with flags 0, the info button carries the
        // announcement. Otherwise its delegate is cleared, so a delegate added by an earlier run
        // after updateContact does not stay.
        if (!wasActiveButton) {
            addFavoriteAccessibility(imgProfile);
        } else {
            imgProfile.setAccessibilityDelegate(null);
        }

        View close = findViewById(R.id.tapClose);
        com.appdynamics.eumagent.runtime.g.a(close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Appends the dialog's description text to window-state-changed events from this view, so
     * accessibility services receive it when the dialog opens.
     */
    private void addFavoriteAccessibility(View view) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                try {
                    if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                        event.getText().add(getContext().getString(R.string.accessibility_favorite_contact_dialog));
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Reuses an existing dialog for another contact. It relies on the views of the layout set in
     * onCreate, so it belongs after the dialog has been created.
     */
    public void updateContact(int actionFlags, Contact contact) {
        this.actionFlags = actionFlags;
        this.contact = contact;
        updateButtons();
    }
}
