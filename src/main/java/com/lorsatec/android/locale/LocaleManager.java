/*
 * Keeps one shared current locale, first the default entry of SupportedLocales. init stores the
 * application context and refreshLocale matches the device locale: exact entry first, then the
 * first entry of the same language, then the default. Every getter returns that value, and
 * applyLocale puts it into an activity's resources.
 */
package com.lorsatec.android.locale;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixlevan.android.SupportedLocales;
import com.lorsatec.android.logging.Logger2;

import java.util.Locale;

/**
 * The app's locale: the supported locale (SupportedLocales) that best matches the device's, the
 * default one when none does.
 */
public class LocaleManager {
    public static final Locale SPAIN_SPANISH = new Locale("es", "ES");
    public static final Locale LATIN_AMERICA_SPANISH = new Locale("es", "419");
    public static final Locale ITALIAN = Locale.ITALY;
    public static final Locale AUSTRALIA_ENGLISH = new Locale("en", "AU");
    public static final Locale BRAZIL_PORTUGUESE = new Locale("pt", "BR");
    public static final Locale JAPANESE = Locale.JAPAN;
    public static final Locale SIMPLIFIED_CHINESE = Locale.SIMPLIFIED_CHINESE;
    public static final Locale TRADITIONAL_CHINESE_TAIWAN = Locale.TAIWAN;
    public static final Locale TRADITIONAL_CHINESE_HONG_KONG = new Locale("zh", "HK");

    private static final String TAG = "[RC]LocaleManager";
    /**
     * Built when the class loads. Its field initializer calls defaultLocale, so
     * SupportedLocales.locales must be filled and non-empty by then.
     */
    private static final LocaleManager INSTANCE = new LocaleManager();

    /**
     * Application context, null until init; until then refreshLocale falls back to
     * Locale.getDefault().
     */
    private Context context;
    private ExemptActivity current = defaultLocale();

    /** Gives the display name of the app's locale. */
    public class LocaleProvider {
        public String getLocale(Context context) {
            return getCurrentLocale().getDisplayName(context);
        }
    }

    public static LocaleManager getInstance() {
        return INSTANCE;
    }

    public static void log(String tag, String message) {
        Logger2.debug(tag, message);
    }

    public void init(Context context) {
        // The application context outlives any activity, so holding it keeps no screen in memory.
        this.context = context.getApplicationContext();
        refreshLocale();
    }

    /** Matches the device locale again (after a configuration change). */
    public void refreshLocale() {
        Locale device = context != null ? deviceLocale(context) : Locale.getDefault();
        current = match(device);
        log(TAG, "app locale " + current);
    }

    /** The device locale as earlier versions used it directly; null when it isn't supported. */
    public ExemptActivity getLegacyLocale(Context context) {
        Locale device = deviceLocale(context);
        // Exact language and country only. With en_US as the only English entry, a device on en_GB
        // gets null here but en_US from match.
        for (ExemptActivity locale : SupportedLocales.locales) {
            if (locale.getLocale().equals(device)) {
                return locale;
            }
        }
        return null;
    }

    /**
     * This and the nine getters below return the same field. None re-reads the device, so
     * refreshLocale is needed after a configuration change.
     */
    public ExemptActivity getPhoenixLocale() {
        return current;
    }

    public ExemptActivity getCurrentLocale() {
        return current;
    }

    public ExemptActivity getCurrent() {
        return current;
    }

    public ExemptActivity getCurrentLanguage() {
        return current;
    }

    public ExemptActivity getAppLocale() {
        return current;
    }

    public ExemptActivity getAppLanguage() {
        return current;
    }

    public ExemptActivity getExemptActivity() {
        return current;
    }

    public ExemptActivity getLocalizableActivity() {
        return current;
    }

    public ExemptActivity getLocaleSettings() {
        return current;
    }

    public ExemptActivity getConfiguration() {
        return current;
    }

    public LocaleProvider getLocaleProvider() {
        return new LocaleProvider();
    }

    /** Puts the app locale into the activity's resources before a string is read from them. */
    public void applyLocale(Activity activity, int resId) {
        Resources resources = activity.getResources();
        // Copies the configuration so only its locale changes before updateConfiguration applies
        // it to the activity's resources.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(current.getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static Locale deviceLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    private static ExemptActivity match(Locale device) {
        ExemptActivity sameLanguage = null;
        // Array order decides. With [en_US, es_ES, es_419] and a device on es_MX there is no exact
        // match, so es_ES, the first Spanish entry, wins; fr_FR falls to the default.
        for (ExemptActivity locale : SupportedLocales.locales) {
            if (locale.getLocale().equals(device)) {
                return locale;
            }
            // Keeps only the first same-language entry, but the loop goes on in case a later entry
            // matches exactly.
            if (sameLanguage == null && locale.getLanguage().equals(device.getLanguage())) {
                sameLanguage = locale;
            }
        }
        return sameLanguage != null ? sameLanguage : defaultLocale();
    }

    private static ExemptActivity defaultLocale() {
        for (ExemptActivity locale : SupportedLocales.locales) {
            if (locale.isDefault()) {
                return locale;
            }
        }
        // When no entry is flagged default, the first one is used; the array must hold at least
        // one.
        return SupportedLocales.locales[0];
    }
}
