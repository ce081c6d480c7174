/*
 * Underlines and colours a span of message text. When the span is clicked, it opens a context menu
 * of actions for its email address, phone number or web link. onClick picks the menu from linkType
 * and the host activity: a TextMessages screen gets all three kinds unless it reports links
 * disabled, CalendarDetailActivity and IxleVanMain get only the link and email menus, and any
 * other activity gets nothing. Each menu row leads to a private action that logs the action,
 * records analytics in some cases, and starts an intent, agent or contact screen with the span's
 * text. Several actions catch ActivityNotFoundException and show a toast instead.
 */
package com.ixlevan.android.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.calendar.CalendarDetailActivity;
import com.ixlevan.android.contacts.ContactEditActivity;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.faxout.FaxOutContact;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.utils.UserInfoUtils;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class MessageBundleSpan extends ClickableSpan {
    /**
     * Host screen used for strings, resources, dialogs and starting intents; it must be non-null.
     */
    private Activity activity;
    /**
     * The link's literal text. It is used as the menu title and passed as-is, or lightly
     * reformatted, to every action.
     */
    private String text;
    private LinkType linkType;

    public enum LinkType { EMAIL, PHONE, HYPERLINK }

    public MessageBundleSpan(Activity activity, LinkType linkType, String text) {
        // Every menu, resource lookup and intent goes through the activity, so construction fails
        // at once rather than on the first click.
        if (activity == null) {
            throw new NullPointerException("activity is NULL");
        }

        this.activity = activity;
        this.linkType = linkType;
        this.text = text;
    }

    @Override
    public void onClick(View widget) {
        // Link actions are ignored while the messages screen has them disabled
        if (activity instanceof TextMessages) {
            if (!((TextMessages) activity).areLinksDisabled()) {
                if (linkType == LinkType.EMAIL) {
                    showEmailMenu();
                } else if (linkType == LinkType.PHONE) {
                    showPhoneMenu();
                } else if (linkType == LinkType.HYPERLINK) {
                    showLinkMenu();
                }
            }
        } else if (activity instanceof CalendarDetailActivity || activity instanceof IxleVanMain) {
            if (linkType == LinkType.HYPERLINK) {
                showLinkMenu();
            } else if (linkType == LinkType.EMAIL) {
                showEmailMenu();
            }
        }
    }

    private void showEmailMenu() {
        // The order here fixes the indices tested in onClick below (0 send, 1 create contact, 2
        // add to contact, 3 copy), so reordering one requires reordering the other.
        CharSequence[] items = {
                activity.getString(R.string.message_bundle_context_menu_send_email),
                activity.getString(R.string.message_bundle_context_menu_create_contact),
                activity.getString(R.string.message_bundle_context_menu_add_to_contact),
                activity.getString(R.string.message_bundle_context_menu_copy)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RCAccessibilitySupportDialog);
        builder.setTitle(text);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    sendEmail(text);
                } else if (item == 1) {
                    createContactWithEmail(text);
                } else if (item == 2) {
                    editContactWithEmail(text);
                } else if (item == 3) {
                    copyToClipboard(text);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showPhoneMenu() {
        // Rows are added conditionally, so positions vary between calls. The click handler
        // therefore matches the label text instead of the index. For example, with calling
        // disabled and the network ready, index 0 is "send text", not "call".
        final List<String> list = new ArrayList<String>();

        if (UserInfoUtils.isLocalFeatureEnabled(activity)) {
            list.add(activity.getString(R.string.message_bundle_context_menu_call));
        }

        // Send Text is offered only while ConnectivityChecker reports the network ready.
        if (canSendText()) {
            list.add(activity.getString(R.string.message_bundle_context_menu_send_text));
        }

        // Send Fax is offered only when UserInfoUtils.isAccountFlagSet returns true for this
        // activity.
        if (UserInfoUtils.isAccountFlagSet(activity)) {
            list.add(activity.getString(R.string.message_bundle_context_menu_send_fax));
        }

        list.add(activity.getString(R.string.message_bundle_context_menu_create_contact));
        list.add(activity.getString(R.string.message_bundle_context_menu_add_to_contact));
        list.add(activity.getString(R.string.message_bundle_context_menu_copy));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RCAccessibilitySupportDialog);
        builder.setTitle(text);

        // AlertDialog.Builder.setItems takes an array, so the list is copied. The list itself is
        // kept for the label lookup in the click handler.
        String[] items = new String[list.size()];
        list.toArray(items);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Each branch reloads the menu string and compares it with the chosen label. This
                // only works while the six labels are distinct strings.
                String selection = list.get(item);
                if (activity.getString(R.string.message_bundle_context_menu_call).equals(selection)) {
                    callNumber(text);
                } else if (activity.getString(R.string.message_bundle_context_menu_send_text).equals(selection)) {
                    sendText(text);
                } else if (activity.getString(R.string.message_bundle_context_menu_send_fax).equals(selection)) {
                    sendFax(text);
                } else if (activity.getString(R.string.message_bundle_context_menu_create_contact).equals(selection)) {
                    createContactWithNumber(text);
                } else if (activity.getString(R.string.message_bundle_context_menu_add_to_contact).equals(selection)) {
                    addToContact(text);
                } else if (activity.getString(R.string.message_bundle_context_menu_copy).equals(selection)) {
                    copyToClipboard(text);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean canSendText() {
        // Readiness is checked when the menu is built, not again when Send Text is tapped.
        return ConnectivityChecker.getInstance().isNetworkReady(activity);
    }

    private void showLinkMenu() {
        CharSequence[] items = {
                activity.getString(R.string.message_bundle_context_menu_open),
                activity.getString(R.string.message_bundle_context_menu_copy)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RCAccessibilitySupportDialog);
        builder.setTitle(text);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    openLink(text);
                } else if (item == 1) {
                    copyToClipboard(text);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        // Draws every span in the link colour with an underline, whatever its linkType.
        drawState.setColor(activity.getResources().getColor(R.color.message_bundle_link));
        drawState.setUnderlineText(true);
    }

    private void sendEmail(String email) {
        if (SharedState.debugEnabled) {
            Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: SendEmail: " + email);
        }
        // Uri.fromParts builds a mailto URI with the address as the scheme-specific part, and
        // ACTION_SENDTO limits handlers to ones that accept it.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        try {
            // Wrapping in a chooser makes the system show the app picker with the menu label as
            // its title.
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(R.string.message_bundle_context_menu_send_email)));
        } catch (ActivityNotFoundException e) {
            Logger3.error("[RC]MessageBundleSpan", "can't find activity to send email");
            showNoActivityToast();
        }
    }

    private void callNumber(String number) {
        if (SharedState.debugEnabled) {
            Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: Call to: " + number);
        }
        RingOutAgent ringOutAgent = new RingOutAgent(activity);
        final int tierServiceType = UserInfoUtils.getTierServiceType(activity);
        // When the tier service type is 4 the tap does nothing. Otherwise a ring-out starts with
        // an empty second argument.
        if (4 != tierServiceType) {
            ringOutAgent.setCallFrom("Select Call in Context Menu of Call Log");
            ringOutAgent.call(number, "");
        }
    }

    private void sendText(String number) {
        if (SharedState.debugEnabled) {
            Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: SendText: " + number);
        }
        CreateNewMessageAgent createNewMessageAgent = new CreateNewMessageAgent(activity);
        // Opens a new message with the number prefilled and an empty second argument, tagged with
        // this screen as the source.
        createNewMessageAgent.openNewMessage(number, "", "Select Send Text in Context Menu in Message Bundle");
    }

    private void sendFax(String number) {
        if (SharedState.debugEnabled) {
            Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: SendFax: " + number);
        }
        // Only the number is set on the fax contact; its name and ids stay at their defaults.
        FaxOutContact contact = new FaxOutContact();
        contact.number = number;
        new FaxOutLauncher(activity).startFaxOut(contact, "Select Send Fax in Context Menu of Call Log");
    }

    private void createContactWithNumber(String number) {
        if (SharedState.debugEnabled) {
            Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: CreateContactWithNumber: " + number);
        }
        AnalyticsTracker.trackCreateContact("Text conversation screen");
        try {
            // The number is stripped of separators before it is placed into the new contact.
            ContactEditActivity.startNewContact(activity, "", 2, this.stripPhoneFormatting(number));
        } catch (ActivityNotFoundException e) {
            Logger3.error("[RC]MessageBundleSpan", "create new contact start activity error: " + e.toString());
            showNoActivityToast();
        }
    }

    private void addToContact(String number) {
        if (SharedState.debugEnabled) {
            Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: AddNumberToContact: " + number);
        }
        AnalyticsTracker.trackAddToExistingContact("Add to Existing Contact in Messages details screen", "Phone Number");
        // The added number is stripped the same way as in createContactWithNumber.
        ContactConverter.addToExistingContact(activity, 1, this.stripPhoneFormatting(number));
    }

    private void createContactWithEmail(String email) {
        if (SharedState.debugEnabled) {
            Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: CreateContactWithEmail: " + email);
        }
        AnalyticsTracker.trackCreateContact("Text conversation screen");
        try {
            // The email text is passed unchanged, unlike phone numbers, which are stripped first.
            ContactEditActivity.startNewContact(activity, "", 3, email);
        } catch (ActivityNotFoundException e) {
            if (SharedState.debugEnabled) {
                Logger3.error("[RC]MessageBundleSpan", "create new contact start activity error: " + e.toString());
            }
            showNoActivityToast();
        }
    }

    private void editContactWithEmail(String email) {
        Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: EditContactWithEmail: " + email);
        AnalyticsTracker.trackAddToExistingContact("Add to Existing Contact in Messages details screen", "Email");
        ContactConverter.addToExistingContact(activity, 2, email);
    }

    private void showNoActivityToast() {
        Toast toast = Toast.makeText(activity, R.string.message_bundle_no_such_activity_toast, Toast.LENGTH_LONG);
        toast.show();
    }

    private void openLink(String url) {
        if (SharedState.debugEnabled) {
            Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: OpenLink: " + url);
        }

        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URL is normalized first so that a bare address still resolves to a web URI for
            // ACTION_VIEW.
            intent.setData(Uri.parse(normalizeUrl(url)));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger3.error("[RC]MessageBundleSpan", "open link in browser error: " + e.toString());
            showNoActivityToast();
        }
    }

    private void copyToClipboard(String text) {
        Logger3.info("[RC]MessageBundleSpan", "User: MessageBundle: CopyToClipboard: " + text);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The span text is used both as the clip label and as the copied content.
        ClipData clip = ClipData.newPlainText(text, text);
        cm.setPrimaryClip(clip);
    }

    private String normalizeUrl(String url) {
        final String[] arr = url.split("://", 2);
        if (arr.length > 1) {
            return arr[0].toLowerCase() + "://" + arr[1];
        }
        return "http://" + url;
    }

    /**
     * Strip all formatting characters from a phone number.
     */
    private String stripPhoneFormatting(String phone) {
        // For example, "(650) 555-0100, 22" becomes "650555010022". Dots, plus signs and letters
        // are kept.
        return phone.replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "").replaceAll(" ", "");
    }
}
