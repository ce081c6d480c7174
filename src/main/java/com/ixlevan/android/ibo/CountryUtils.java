/*
 * Supplies country lists and defaults for phone entry. It reads the server-fetched list cached in
 * GeneralSettings and falls back to a bundled JSON asset when that cache is empty. It then sorts
 * the list by locale-aware name and can show it as a single-choice dialog. fetchCountryList
 * refreshes the cache in the background and keeps only records that allow login. The default ISO
 * and calling-code lookups match the device locale's country against the asset first and the cache
 * second, ending with US and 1.
 */
package com.ixlevan.android.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.locale.ExemptActivity;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.model.dictionary.CountryRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class CountryUtils {

    /**
     * Parses the asset with Gson on every call. On an IOException, such as a missing asset or a
     * failed read, it logs and returns an empty mutable list instead of null.
     */
    private static List<CountryRecord> loadPredefinedCountries() {
        List<CountryRecord> countries;
        try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // CountryRecord objects rather than generic maps.
            Type listType = new TypeToken<ArrayList<CountryRecord>>() {
            }.getType();

            AssetManager am = IxleVanApp.getAppContext().getAssets();
            InputStream inputStream = am.open("default_country_list.json");

            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                countries = new Gson().fromJson(bufferReader, listType);
            } finally {
                // Closing in finally releases the asset stream even when Gson throws while
                // parsing.
                bufferReader.close();
            }
        } catch (IOException e) {
            Logger3.info("[RC] PhoneParserConfigProvider", "Can't load predefined country list");
            countries = new ArrayList<CountryRecord>();
        }

        return countries;
    }

    public static Dialog createCountryDialog(Activity activity,
            String currentIso,
            DialogInterface.OnClickListener onClickListener) {

        // getCountryPosition and createCountryAdapter each call getSortedCountries. The
        // preselected index lines up with the adapter rows only while both sorts see the same list
        // and locale.
        int position = getCountryPosition(currentIso);
        View titleView = LayoutInflater.from(activity).inflate(
                R.layout.ibo_country_dialog_title, null);
        AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(activity).setCustomTitle(titleView)
                .setSingleChoiceItems(createCountryAdapter(activity), position, onClickListener)
                .setCancelable(true)
                .create();

        // With setCancelable(true), a tap outside dismisses the dialog as a cancel, which does not
        // invoke onClickListener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * The list is sorted in place, so whatever list object the cache or the asset supplied is
     * itself reordered and returned.
     */
    public static List<CountryRecord> getSortedCountries() {
        List<CountryRecord> countryList = GeneralSettings.getInstance().getCachedCountryList();
        if (countryList.isEmpty()) {
            countryList = loadPredefinedCountries();
        }
        ExemptActivity localizableActivity = LocaleManager.getInstance().getLocalizableActivity();
        // Prefers the current localizable activity's locale, which may differ from the system
        // default, so names sort in the language the UI shows.
        Locale locale = (localizableActivity != null ? localizableActivity.getLocale() : Locale.getDefault());
        final Collator collator = Collator.getInstance(locale);
        // TERTIARY strength keeps accent and case differences significant, yet names differing
        // only in those still sort next to each other.
        collator.setStrength(Collator.TERTIARY);
        Collections.sort(countryList, new Comparator<CountryRecord>() {
            @Override
            public int compare(CountryRecord countryRecord, CountryRecord countryRecord1) {
                return collator.compare(countryRecord.getName(), countryRecord1.getName());
            }
        });
        return countryList;
    }

    private static ListAdapter createCountryAdapter(Context context) {
        // ArrayAdapter shows each record's toString() in text1 of the platform single-choice row.
        return new ArrayAdapter<CountryRecord>(context,
                android.R.layout.select_dialog_singlechoice, android.R.id.text1,
                getSortedCountries());
    }

    public static Drawable getCountryFlag(String isoCode) {
        String name = "ic_country_" + isoCode;
        //noinspection ConstantConditions
        Context context = IxleVanApp.getAppContext();
        Resources resources = context.getResources();
        // Lowercasing with Locale.US avoids locale-specific case rules. For example, GB becomes
        // ic_country_gb even under a Turkish default locale.
        int resourceId = resources.getIdentifier(name.toLowerCase(Locale.US), "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so unknown codes get the
        // placeholder flag.
        if (resourceId != 0) {
            return resources.getDrawable(resourceId);
        } else {
            return resources.getDrawable(R.drawable.ic_country_placeholder);
        }
    }

    /**
     * Returns the index of the first case-insensitive ISO match. It returns 0, the first row, when
     * savedIso is null or not listed, so the dialog always has a selection.
     */
    private static int getCountryPosition(String savedIso) {
        Logger3.info("[RC] PhoneParserConfigProvider", "getPosition: " + savedIso);
        List<CountryRecord> list = getSortedCountries();
        for (int i = 0, listSize = list.size(); i < listSize; i++) {
            CountryRecord country = list.get(i);
            Logger3.info("[RC] PhoneParserConfigProvider", "getPosition:country.IsoCode "
                    + country.getIsoCode());
            if ((country.getIsoCode()).equalsIgnoreCase(savedIso)) {
                return i;
            }
        }
        return 0;
    }

    public static String getDefaultCountryIso() {
        String currentCountryISO = Locale.getDefault().getCountry();

        // The asset is parsed again on each call. The cache is consulted only when the bundled
        // list lacks the locale's country.
        for (CountryRecord countryRecord : loadPredefinedCountries()) {
            if (currentCountryISO.equalsIgnoreCase(countryRecord.getIsoCode())) {
                // Returns the locale's own spelling of the code, not the record's.
                return currentCountryISO;
            }
        }

        for (CountryRecord countryRecord : GeneralSettings.getInstance().getCachedCountryList()) {
            if (currentCountryISO.equalsIgnoreCase(countryRecord.getIsoCode())) {
                return currentCountryISO;
            }
        }

        return "US";
    }

    /**
     * Uses the same lookup order as getDefaultCountryIso but returns the matching record's calling
     * code; 1 is the fallback paired with US.
     */
    public static String getDefaultCallingCode() {
        String currentCountryISO = Locale.getDefault().getCountry();
        for (CountryRecord countryRecord : loadPredefinedCountries()) {
            if (currentCountryISO.equalsIgnoreCase(countryRecord.getIsoCode())) {
                return countryRecord.getCallingCode();
            }
        }
        for (CountryRecord countryRecord : GeneralSettings.getInstance().getCachedCountryList()) {
            if (currentCountryISO.equalsIgnoreCase(countryRecord.getIsoCode())) {
                return countryRecord.getCallingCode();
            }
        }
        return "1";
    }

    public static void fetchCountryList() {
        // Runs on the shared thread pool with nothing waiting on the result, so overlapping calls
        // may finish in any order, and the last one to write sets the cache.
        new AsyncTask<Void, Void, Void>() {
            protected Void fetchAndSaveCountries(final Void... params) {
                List<CountryRecord> countryRecords = CommonHttpRequest.getCountryList();
                // An empty server response leaves the existing cache untouched. If records arrive
                // but none allow login, an empty list is stored, and getSortedCountries then falls
                // back to the asset.
                if (countryRecords.size() > 0) {
                    ArrayList<CountryRecord> records = new ArrayList<CountryRecord>();
                    for (CountryRecord countryRecord : countryRecords) {
                        if (countryRecord.isLoginAllowed()) {
                            records.add(countryRecord);
                        }
                    }
                    GeneralSettings.getInstance().setCachedCountryList(records);
                }
                return null;
            }

            @Override
            protected Void doInBackground(final Void... params) {
                return fetchAndSaveCountries(params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
