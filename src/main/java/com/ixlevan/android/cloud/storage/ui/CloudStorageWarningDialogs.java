/*
 * Factory helpers that build WarningDialogFragment instances for cloud storage problems and return
 * them to the caller. Each loads title, message and button labels from resources, formats a
 * provider name, file extension, size limit or browser name into the text where needed, and passes
 * the request id and extra data through unchanged. Dialogs with one button pass null for the other
 * label.
 */
package com.ixlevan.android.cloud.storage.ui;

import android.content.Context;
import android.text.TextUtils;

import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.WarningDialogFragment;

public class CloudStorageWarningDialogs {

	/**
	 * The provider name comes from the given string resource id and is formatted into the message;
	 * both a positive and a negative label are supplied.
	 */
	public static WarningDialogFragment showUnauthorizedDialog(final Context aContext, int aRequestId, final int providerNameId, Object aExtraData) {
		
		final String name = aContext.getString(providerNameId);
		final String title = aContext.getString(R.string.cloud_storage_unauthorized_dialog_title);
		final String text = String.format(aContext.getString(R.string.cloud_storage_unauthorized_dialog_content), name);
		final String okBtnTitle = aContext.getString(R.string.cloud_storage_unauthorized_dialog_positive_btn_title);
		final String cancelBtnTitle = aContext.getString(R.string.cloud_storage_unauthorized_dialog_negative_btn_title);
		return WarningDialogFragment.newInstance(aRequestId, title, text, okBtnTitle, cancelBtnTitle, aExtraData);
	}

    /**
     * Variant without a provider name; the positive label is null, so only the negative label is
     * supplied.
     */
    public static WarningDialogFragment showUnauthorizedNoNameDialog(final Context aContext, int aRequestId, Object aExtraData) {

        final String title = aContext.getString(R.string.cloud_storage_unauthorized_dialog_title);
        final String text = aContext.getString(R.string.cloud_storage_unauthorized_dialog_content_noname);
        final String cancelBtnTitle = aContext.getString(R.string.cloud_storage_unauthorized_dialog_negative_btn_title);
        return WarningDialogFragment.newInstance(aRequestId, title, text, null, cancelBtnTitle, aExtraData);
    }

	/**
	 * Provider name formatted into the message; only a positive label, the negative one is null.
	 */
	public static WarningDialogFragment showUnavailableServiceDialog(final Context aContext, int aRequestId, final int providerNameId, Object aExtraData) {
		
		final String name = aContext.getString(providerNameId);
		final String title = aContext.getString(R.string.cloud_storage_unavailable_service_dialog_title);
		final String text = String.format(aContext.getString(R.string.cloud_storage_unavailable_service_dialog_content), name);
		final String btnTitle = aContext.getString(R.string.cloud_storage_unavailable_service_positive_btn_title);
		return WarningDialogFragment.newInstance(aRequestId, title, text, btnTitle, null, aExtraData);
	}

    /**
     * Same dialog as the named variant, but with a fixed message that takes no provider name.
     */
    public static WarningDialogFragment showUnavailableServiceNoNameDialog(final Context aContext, int aRequestId, Object aExtraData) {

        final String title = aContext.getString(R.string.cloud_storage_unavailable_service_dialog_title);
        final String text = aContext.getString(R.string.cloud_storage_unavailable_service_dialog_content_noname);
        final String btnTitle = aContext.getString(R.string.cloud_storage_unavailable_service_positive_btn_title);
        return WarningDialogFragment.newInstance(aRequestId, title, text, btnTitle, null, aExtraData);
    }
	
	/**
	 * Network warning with fixed texts and a single positive label.
	 */
	public static WarningDialogFragment showUnavailableNetworkDialog(final Context aContext, int aRequestId, Object aExtraData) {
		
		final String title = aContext.getString(R.string.cloud_storage_unavailable_network_dialog_title);
		final String text = aContext.getString(R.string.cloud_storage_unavailable_network_dialog_content);
		final String btnTitle = aContext.getString(R.string.cloud_storage_unavailable_network_positive_btn_title);
		return WarningDialogFragment.newInstance(aRequestId, title, text, btnTitle, null, aExtraData);
	}
	
	/**
	 * Airplane-mode warning with fixed texts and a single positive label.
	 */
	public static WarningDialogFragment showUnavailableAirplaneDialog(final Context aContext, int aRequestId, Object aExtraData) {
		
		final String title = aContext.getString(R.string.cloud_storage_unavailable_airplane_dialog_title);
		final String text = aContext.getString(R.string.cloud_storage_unavailable_airplane_dialog_content);
		final String btnTitle = aContext.getString(R.string.cloud_storage_unavailable_airplane_positive_btn_title);
		return WarningDialogFragment.newInstance(aRequestId, title, text, btnTitle, null, aExtraData);
	}
	
	/**
	 * A null or empty extension selects the generic message; otherwise the extension is formatted
	 * into the message, e.g. "pdf".
	 */
	public static WarningDialogFragment showUnsupportedFileDialog(final Context aContext, final String aFileExtension, int aRequestId, Object aExtraData) {
		
		final String title = aContext.getString(R.string.cloud_storage_unsupported_file_dialog_title);
		final String text = TextUtils.isEmpty(aFileExtension) ? 
				aContext.getString(R.string.cloud_storage_unsupported_file_dialog_content) :
					String.format(aContext.getString(R.string.cloud_storage_unsupported_file_dialog_ext_content), aFileExtension);
		final String btnTitle = aContext.getString(R.string.cloud_storage_unsupported_file_dialog_positive_btn_title);
		return WarningDialogFragment.newInstance(aRequestId, title, text, btnTitle, null, aExtraData);
	}

    public static WarningDialogFragment showFileSizeDialog(final Context aContext, int aRequestId, Object aExtraData) {

        // The megabyte limit is read from an integer resource and passed as a format argument, so
        // the message shows that number.
        final int sizeLimitInMb = aContext.getResources().getInteger(R.integer.cloud_storage_max_file_size_supported_in_mb);

        final String title = aContext.getString(R.string.cloud_storage_check_file_size_dialog_title);
        final String text = aContext.getString(R.string.cloud_storage_check_file_size__dialog_content, sizeLimitInMb);
        final String btnTitle = aContext.getString(R.string.cloud_storage_check_file_size__dialog_positive_btn_title);
        return WarningDialogFragment.newInstance(aRequestId, title, text, btnTitle, null, aExtraData);
    }

	public static WarningDialogFragment showThirdPartyUnavailableDialog(final Context aContext, int aRequestId, Object aExtraData) {

		// The browser name string is substituted into both the title and the message.
		final String browser = aContext.getString(R.string.browser);

		final String title = String.format(aContext.getString(R.string.select_source_third_party_unavailable_title), browser);
		final String text = String.format(aContext.getString(R.string.select_source_third_party_unavailable_text), browser);
		final String btnTitle = aContext.getString(R.string.dialog_btn_ok);
		return WarningDialogFragment.newInstance(aRequestId, title, text, btnTitle, null, aExtraData);
	}
	
}
