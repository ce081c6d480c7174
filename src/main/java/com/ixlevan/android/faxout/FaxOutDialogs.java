/*
 * Shows the fax-out warning and error alerts. Every public method except the retry and
 * no-cover-page ones looks up a title and a message string and hands them to showAlert. showAlert
 * builds a dialog from AppAlertDialog.createKeyBlockingBuilder with an exclamation icon and a
 * single OK button that only dismisses it. The retry and no-cover-page dialogs are built
 * separately, with a cancel button that dismisses and a positive button that runs the caller's
 * listener. Each call creates and shows a new dialog, so two calls show two dialogs.
 */
package com.ixlevan.android.faxout;

import android.content.Context;
import android.content.DialogInterface;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;

public class FaxOutDialogs {

    public static void showFaxOutAlert(Context context) {
        // Title and message are resolved from the context's resources before the dialog is built.
        showAlert(context, context.getResources().getString(R.string.fax_out_alert_dialog_title),
                context.getResources().getString(R.string.fax_out_alert_dialog_message));
    }

    public static void showFaxOutNotAllowed(Context context) {
        showAlert(context, context.getResources().getString(R.string.faxout_not_allowed_dailog_title),
                context.getResources().getString(R.string.faxout_not_allowed_dailog_message));
    }

    public static void showImportUnsupported(Context context) {
        // The five import errors share importing_error_title and differ only in their message.
        showAlert(context, context.getResources().getString(R.string.importing_error_title),
                context.getResources().getString(R.string.importing_file_not_support_failed));
    }

    public static void showImportNotLoggedIn(Context context) {
        showAlert(context, context.getResources().getString(R.string.importing_error_title),
                context.getResources().getString(R.string.importing_file_not_login_failed));
    }

    public static void showImportNotAllowed(Context context) {
        showAlert(context, context.getResources().getString(R.string.importing_error_title),
                context.getResources().getString(R.string.importing_file_not_allowed));
    }

    public static void showImportSameName(Context context) {
        showAlert(context, context.getResources().getString(R.string.importing_error_title),
                context.getResources().getString(R.string.importing_file_not_more_same_name_failed));
    }

    public static void showSendNoDocument(Context context) {
        showAlert(context, context.getResources().getString(R.string.faxout_send_fax_no_document_title),
                context.getResources().getString(R.string.faxout_send_fax_no_document_message));
    }

    public static void showSendAttachmentLimit(Context context) {
        // The literal 20 is passed as the message's format argument, as in showFileExceedsMaxSize.
        showAlert(context, context.getResources().getString(R.string.faxout_send_fax_individual_attachment_title),
                context.getResources().getString(R.string.faxout_send_fax_individual_attachment_message, 20));
    }

    /**
     * resourceId is inserted into the message as a format argument as is; it is not looked up as a
     * string resource here.
     */
    public static void showCheckFileSize(Context context, int resourceId) {
        showAlert(context, context.getResources().getString(R.string.faxout_send_fax_check_file_size_title),
                context.getResources().getString(R.string.faxout_send_fax_check_file_size_message, resourceId));
    }

    public static void showDeleteFailed(Context context) {
        // Shares its title with showDeleteSendingFailed; only the message differs.
        showAlert(context, context.getResources().getString(R.string.delete_fax_failed),
                context.getResources().getString(R.string.delete_fax_failed_message));
    }

    public static void showDeleteSendingFailed(Context context) {
        showAlert(context, context.getResources().getString(R.string.delete_fax_failed),
                context.getResources().getString(R.string.delete_fax_failed_sending_message));
    }

    /**
     * Reuses the file-size title from showCheckFileSize with a different message.
     */
    public static void showFileExceedsMaxSize(Context context) {
        showAlert(context, context.getResources().getString(R.string.faxout_send_fax_check_file_size_title),
                context.getResources().getString(R.string.importing_file_exceed_max_size, 20));
    }

    public static void showSdCardUnavailable(Context context) {
        // Same title as showSdCardUnavailableImport; the messages differ.
        showAlert(context, context.getResources().getString(R.string.check_sd_card),
                context.getResources().getString(R.string.sd_card_not_available));
    }

    public static void showSdCardUnavailableImport(Context context) {
        showAlert(context, context.getResources().getString(R.string.check_sd_card),
                context.getResources().getString(R.string.sd_card_not_available_import_file));
    }

    public static void showUnsupportedFile(Context context, String fileName) {
        // fileName fills the message's format placeholder.
        showAlert(context, context.getResources().getString(R.string.unsupport_file_dialog_title),
                context.getResources().getString(R.string.unsupport_file_dialog_message, fileName));
    }

    /**
     * Shared by the single-button alerts. create().show() displays the dialog at once, and the OK
     * listener only dismisses it, so no caller is told when it closes.
     */
    private static void showAlert(Context context, String title, String msg) {
        AppAlertDialog.createKeyBlockingBuilder(context).setTitle(title).setIcon(R.drawable.symbol_exclamation)
                .setMessage(msg).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public static void showImportInVoipCall(Context context) {
        showAlert(context, context.getResources().getString(R.string.importing_error_title),
                context.getResources().getString(R.string.importing_failed_in_voip_call));
    }

    /**
     * retrylistener runs on the Retry button, while Cancel only dismisses, so the caller hears
     * nothing on cancel; Builder.show() creates and shows in one step.
     */
    public static void showRetrySendingDialog(Context context, DialogInterface.OnClickListener retrylistener) {
        AppAlertDialog.createKeyBlockingBuilder(context).setTitle(R.string.outbox_retry_sending_title)
                .setMessage(R.string.outbox_retry_sending_content).setIcon(R.drawable.symbol_exclamation)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.dialog_btn_retry, retrylistener).show();
    }

    /**
     * Same shape as the retry dialog: continueSendListener runs on Send, and Cancel only
     * dismisses.
     */
    public static void showNoCoverPageDialog(Context context,
            DialogInterface.OnClickListener continueSendListener) {
        AppAlertDialog.createKeyBlockingBuilder(context).setTitle(R.string.faxout_no_cover_page_note_title)
                .setMessage(R.string.faxout_no_cover_page_note_message).setIcon(R.drawable.symbol_exclamation)
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.dialog_btn_send, continueSendListener).show();

    }
}
