/*
 * Builds warning dialogs for two cases that differ only in their message. Both share an icon and
 * title through create.
 */
package com.lorsatec.android.locale;

import android.app.AlertDialog;
import android.content.Context;

import com.ixlevan.android.R;

/**
 * Dialogs telling that a fax cover page no longer matches the app's language or template.
 */
public class LanguageConflictDialogs {

    public static AlertDialog.Builder createLanguageChangedBuilder(Context context, ExemptActivity language) {
        // The message gets the locale's name written in that locale's own language, as
        // ExemptActivity.getDisplayName returns it.
        return create(context, context.getString(R.string.lang_conflict_language_changed, language.getDisplayName(context)));
    }

    public static AlertDialog.Builder createTemplateChangedBuilder(Context context, ExemptActivity language) {
        return create(context, context.getString(R.string.lang_conflict_template_changed, language.getDisplayName(context)));
    }

    /**
     * Returns the builder without buttons, so callers add their own and show it.
     */
    private static AlertDialog.Builder create(Context context, String message) {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.lang_conflict_resolving_title)
                .setMessage(message);
    }
}
