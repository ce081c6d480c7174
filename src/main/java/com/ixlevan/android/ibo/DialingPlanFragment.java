/*
 * Lets the user choose a dialing-plan country and, for the ISO codes in countriesWithAreaCode, an
 * area code, then stores the choice in UserSettings and finishes the hosting DialingPlanActivity.
 * On view creation it either shows the stored plan or first downloads the dialing plans. On save
 * it checks the area code, and when the country changed it fetches special-number (N11) rules
 * before applying the choice. Both downloads report through the ServiceListener callbacks, which
 * post to the handler and read currentTask to learn which fetch ended. Only one task may run at a
 * time, and pendingCountry and pendingAreaCode carry the choice across the fetch.
 */
package com.ixlevan.android.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Selection;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.locale.ExemptActivity;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.dialingplans.DialingPlansStore;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.http.StatusResolver;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.phone.RegionalInfoFactory;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.ServiceListener;
import com.ixlevan.android.service.conference.ConferenceService;
import com.ixlevan.android.service.dialingplans.DialingPlansService;
import com.ixlevan.android.service.specialnumbers.SpecialNumbersService;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.voip.RuntimeAppInstallChecker;
import com.ixlevan.phoneparser.RegionalInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The DialingPlanActivity.Callbacks methods give the activity its title, its header action text
 * and the onSave hook that the header action triggers.
 */
public class DialingPlanFragment extends Fragment implements View.OnClickListener, DialingPlanActivity.Callbacks, ServiceListener {
    private static final String LOG_TAG = "[RC] DialingPlanFragment";

    /**
     * These ISO codes decide whether the area-code row is shown and saved, and which intro text
     * appears; the list is public, static and mutable.
     */
    public static final ArrayList<String> countriesWithAreaCode = new ArrayList<String>(Arrays.asList("US", "CA", "MX", "AU", "CN", "PR"));

    /**
     * Bound to the looper of the thread that creates the fragment, so the service callbacks run
     * their UI work on that thread.
     */
    private final Handler handler = new Handler();

    private View countryTableRow;
    private View rightArrow;
    private TextView countryText;
    private TableRow areaCodeRow;
    private EditText areaCodeInput;
    private TextView introLabel;

    private ProgressDialog progressDialog;

    /**
     * Selection currently on screen; it can differ from the stored plan until applyAndFinish saves
     * it.
     */
    private CountryRecord currentCountry;
    /**
     * Choice being applied while the N11 fetch runs, read by applyAndFinish and by the failure
     * dialog's retry button.
     */
    private CountryRecord pendingCountry;
    private String pendingAreaCode;
    /**
     * NONE means idle; saveChanges refuses to run otherwise, and each callback resets it to NONE
     * before acting on the finished task.
     */
    private DialingPlanTask currentTask = DialingPlanTask.NONE;

    /**
     * Tells the shared service callbacks which fetch they are answering.
     */
    private enum DialingPlanTask {
        DIALING_PLANS,
        N11_RULES,
        NONE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger3.info(LOG_TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_dialing_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger3.info(LOG_TAG, "onViewCreated");
        countryTableRow = view.findViewById(R.id.country_table_row);
        countryText = (TextView) view.findViewById(R.id.country);
        areaCodeRow = (TableRow) view.findViewById(R.id.areaCodeRow);
        areaCodeInput = (EditText) view.findViewById(R.id.areaCode);
        introLabel = (TextView) view.findViewById(R.id.intro_label);
        rightArrow = view.findViewById(R.id.rightArrow);


        // An intent flag makes the screen download dialing plans before showing anything;
        // otherwise the stored data is used directly.
        Intent intent = getActivity().getIntent();

        if (intent.getBooleanExtra("com.ixlevan.android.extra.dialing_plan.download_dialing_plans", false)) {
            // currentTask starts as NONE, so this only throws if a fetch is already marked as
            // running when the view is created.
            if (!currentTask.equals(DialingPlanTask.NONE)) {
                throw new IllegalStateException("Current task must be empty. Fix logic.");
            }

            fetchDialingPlans();
        } else {
            setupDialingPlan();
        }
    }

    /**
     * Runs at view creation and again after a dialing-plan download succeeds. The stored plan is
     * replaced by the default plan when none is stored or when DialingPlansStore reports the
     * default plan as missing; still having no plan after that is fatal.
     */
    private void setupDialingPlan() {
        currentCountry = UserSettings.getInstance().getDialingPlan();

        List<CountryRecord> plans = DialingPlansStore.getDialingPlans();
        if (currentCountry == null || DialingPlansStore.isDefaultPlanMissing()) {
            currentCountry = DialingPlansStore.getDefaultDialingPlan();
        }

        if (currentCountry == null) {
            throw new IllegalStateException("It means what we don't have dialing plan and home country id " +
                    "doesn't exist in dialing plans list");
        }

        // Disable action over country list if we don't have more than one country
        if (plans.size() == 1) {
            // With only one plan there is nothing to choose, so the arrow is hidden and its room
            // is given to the text instead: 26dp is converted to pixels, for example 52 px at a
            // display density of 2.0.
            rightArrow.setVisibility(View.GONE);

            // Add margin for country text because "rightArrow" text not visible now.
            final int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26,
                    getResources().getDisplayMetrics());

            ((RelativeLayout.LayoutParams) countryText.getLayoutParams()).rightMargin = marginRight;
        } else {
            g.a(countryTableRow, this);

            ((RelativeLayout.LayoutParams) countryText.getLayoutParams()).rightMargin = 0;
        }

        ((DialingPlanActivity) getActivity()).refreshHeader();
        // The intro label and the country row are filled only after currentCountry has been
        // settled above.
        updateIntroLabel();
        updateCountryView();
    }

    /**
     * Shows the flag and name of currentCountry. For area-code countries it loads the stored area
     * code; when none is stored and the calling code is "1", it uses the one resolved by IboUtils.
     * For other countries the field is cleared and the row hidden, and that hidden row is what
     * makes saveChanges store an empty area code.
     */
    private void updateCountryView() {
        String countryCode = currentCountry.getIsoCode();
        Drawable countryFlag = CountryUtils.getCountryFlag(countryCode);
        String countryName = currentCountry.getName();

        countryText.setCompoundDrawablesWithIntrinsicBounds(countryFlag, null, null, null);
        countryText.setText(countryName);

        if (countriesWithAreaCode.contains(countryCode)) {
            String areaCode = UserSettings.getInstance().getDialingPlanAreaCode(currentCountry);
            if (TextUtils.isEmpty(areaCode)
                    && "1".equals(currentCountry.getCallingCode())) {
                areaCode = IboUtils.resolveAreaCode(getActivity());
            }

            areaCodeInput.setText(areaCode);

            if (!TextUtils.isEmpty(areaCode)) {
                // Puts the cursor after the last digit, for example at position 3 for "650", so
                // typing continues at the end.
                Selection.setSelection(areaCodeInput.getText(), areaCode.length());
            }

            areaCodeRow.setVisibility(View.VISIBLE);
        } else {
            areaCodeInput.setText("");
            areaCodeRow.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three texts: area-code country with several plans, area-code country as the
     * only plan, or any other country.
     */
    private void updateIntroLabel() {
        String countryCode = currentCountry.getIsoCode();
        boolean multiCountry = DialingPlansStore.getDialingPlans().size() > 1;

        if (countriesWithAreaCode.contains(countryCode)) {
            if (multiCountry) {
                introLabel.setText(R.string.dialing_plan_intro_label);
            } else {
                introLabel.setText(R.string.dialing_plan_intro_for_us_only);
            }
        } else {
            introLabel.setText(R.string.dialing_plan_intro_for_uk_only);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger3.info(LOG_TAG, "onDestroyView");
        if (countryText != null) {
            g.a(countryTableRow, (View.OnClickListener) null);
        }
    }

    /**
     * May be called before onViewCreated has loaded a country, hence the null check. Each time the
     * page becomes visible in a live activity it refreshes the country row and the header, and
     * with TalkBack on it moves focus to the title.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        FragmentActivity activity = getActivity();
        if (isVisibleToUser && activity != null && !activity.isFinishing()) {
            if (currentCountry != null) {
                updateCountryView();
            }

            ((DialingPlanActivity) getActivity()).refreshHeader();
            if (DeviceUtils.isTalkBackEnabled()) {
                ((DialingPlanActivity) getActivity()).titleBar.setTitleLayoutFocus();
            }
        }
    }

    /**
     * The country row opens a single-choice dialog over the dialing plans. The plans are sorted by
     * name with a Collator for the exempt activity's locale when one is set, otherwise the default
     * locale; IDENTICAL strength keeps names that differ only in accents or case apart.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.country_table_row:
                final List<CountryRecord> plans = DialingPlansStore.getDialingPlans();

                ExemptActivity language = LocaleManager.getInstance().getExemptActivity();
                Locale sorter = Locale.getDefault();
                if (language != null) {
                    sorter = language.getLocale();
                }

                final Collator collator = Collator.getInstance(sorter);
                collator.setStrength(Collator.IDENTICAL);

                Collections.sort(plans, new Comparator<CountryRecord>() {
                    @Override
                    public int compare(CountryRecord countryRecord, CountryRecord countryRecord1) {
                        return collator.compare(countryRecord.getName(),
                                countryRecord1.getName());
                    }
                });

                // If the current country is not in the list this gives -1, and the dialog then
                // opens with no item checked.
                int checkedIndex = plans.indexOf(currentCountry);

                ArrayAdapter<CountryRecord> adapter = new ArrayAdapter<CountryRecord>(
                        getActivity(), android.R.layout.select_dialog_singlechoice,
                        android.R.id.text1, plans);

                AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(getActivity())
                        .setTitle(R.string.international_login_country_chooser_title)
                        .setSingleChoiceItems(adapter, checkedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen item is read from the dialog's own adapter by
                                // position, so it matches the sorted order the user saw.
                                ListView listView = ((AlertDialog) dialog).getListView();
                                ListAdapter adapter = listView.getAdapter();
                                currentCountry = (CountryRecord) adapter.getItem(which);

                                Logger3.info(LOG_TAG, "User manually change dialing plan.");
                                areaCodeInput.setText("");

                                // Only the on-screen selection changes here; nothing is stored
                                // until onSave runs saveChanges.
                                updateCountryView();
                                updateIntroLabel();
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                break;
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.dialing_plan_label;
    }

    /**
     * Header action reads "Save" when opened from settings and "Done" otherwise, as selected by
     * the launch extra.
     */
    @Override
    public int getHeaderActionResId() {
        return isLaunchedFromSettings() ? R.string.dialing_plan_header_save : R.string.dialing_plan_header_done;
    }

    /**
     * Triggered by the activity's header action; the keyboard is closed using the window token of
     * countryText.
     */
    @Override
    public void onSave() {
        saveChanges();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(countryText.getWindowToken(), 0);
    }

    /**
     * Ignored while a fetch is running. A visible area-code row means an area code is required:
     * the typed text is parsed together with the country id, and a result with a ban shows an
     * error, refocuses the field and stops without saving. Otherwise the area code taken from the
     * parsed result is passed on.
     */
    private void saveChanges() {
        if (!currentTask.equals(DialingPlanTask.NONE)) {
            Logger3.info(LOG_TAG, "Can't save if we download dialing plan");
            return;
        }

        Logger3.info(LOG_TAG, "saveChanges");

        // Row visibility, set by updateCountryView, is the single test for whether this country
        // uses an area code.
        boolean enteredAreaCode = areaCodeRow.getVisibility() == View.VISIBLE;
        String areaCode;

        if (enteredAreaCode) {
            int countryId = currentCountry.getId();
            RegionalInfo regionalInfo = RegionalInfoFactory.getRegionalInfo(countryId, areaCodeInput.getText().toString());
            boolean isBanInEntireCountry = regionalInfo.hasBan();

            if (isBanInEntireCountry) {
                AppAlertDialog.createKeyBlockingBuilder(getActivity())
                        .setTitle(R.string.dialing_plan_invalid_area_code_title)
                        .setMessage(R.string.dialing_plan_invalid_area_code_message)
                        .setPositiveButton(R.string.dialog_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        areaCodeInput.requestFocus();
                                        dialog.dismiss();
                                    }
                                }).show();
                return;
            }

            // The value taken from RegionalInfo, not the raw typed text, is what gets stored.
            areaCode = regionalInfo.getAreaCode();
        } else {
            areaCode = "";
        }

        hideSoftInput();
        applyDialingPlan(currentCountry, areaCode);
    }

    private void hideSoftInput() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private boolean isLaunchedFromSettings() {
        return getActivity().getIntent().getBooleanExtra("com.ixlevan.android.extra.dialing_plan.launch_from_settings", false);
    }

    // Apply "Done" action for dialing plan.
    private void applyDialingPlan(final CountryRecord record, final String areaCode) {
        // This local shadows the field: it holds the stored plan, not the on-screen choice, so the
        // comparison below detects a real change.
        CountryRecord currentCountry = UserSettings.getInstance().getDialingPlan();
        // Countries are compared by ISO code, ignoring case; having no stored plan counts as a
        // change.
        boolean countryChanged = currentCountry == null || !currentCountry.getIsoCode().equalsIgnoreCase(record.getIsoCode());

        // A country change needs the network for the N11 fetch. When offline, a dialog offers
        // Retry, which runs the whole save path again, or Cancel, which leaves everything
        // unchanged.
        if (countryChanged && !NetworkUtils.isNetworkAvailable()) {
            AppAlertDialog.createKeyBlockingBuilder(getActivity())
                    .setIcon(R.drawable.symbol_exclamation)
                    .setTitle(R.string.conference_enable_join_before_host_error_title)
                    .setMessage(R.string.conference_enable_join_before_host_error_content)
                    .setPositiveButton(R.string.dialog_btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveChanges();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            // Kept in fields because, after a country change, the values are only applied later
            // from onFinished.
            pendingCountry = record;
            pendingAreaCode = areaCode;

            if (countryChanged) {
                String loginNumber = RcmProviderHelper.getLoginNumber(getActivity());
                String eLoginNumber = PhoneParserProvider.formatE164WithoutExtended(loginNumber);

                // The stored login number is rewritten only when it is non-empty and its E.164
                // form differs.
                if (!TextUtils.isEmpty(loginNumber) && !loginNumber.equals(eLoginNumber)) {
                    RcmProviderHelper.saveLoginNumber(getActivity(), eLoginNumber);
                }

                fetchN11Rules(String.valueOf(pendingCountry.getId()));
            } else {
                // With the same country no rules are fetched, and the caller-id update and
                // contacts refresh in applyAndFinish are skipped.
                applyAndFinish(false);
            }
        }
    }

    /**
     * Order matters here. Tracking and isWelcome read the previous plan from UserSettings, so both
     * must come before setDialingPlan overwrites it. After saving, the phone parser settings key
     * is reset and the special-number cache is cleared. checkVoicemail is true only on the path
     * after N11 rules were fetched, that is, after a country change.
     */
    private void applyAndFinish(final boolean checkVoicemail) {
        trackDialingPlanChange(pendingCountry, pendingAreaCode);

        final CountryRecord previousSelection = UserSettings.getInstance().getDialingPlan();
        final String callerId = RcmProviderHelper.getServiceWebCallerId(getContext());
        // A first setup (no previous plan) counts as welcome unless the caller id is
        // "CALLER_ID_NOT_SET"; a welcome setup skips the caller-id update.
        final boolean isWelcome = previousSelection == null && !"CALLER_ID_NOT_SET".equals(callerId);

        UserSettings.getInstance().setDialingPlan(pendingCountry);
        UserSettings.getInstance().setDialingPlanAreaCode(pendingCountry, pendingAreaCode);

        Logger3.warn(LOG_TAG, "PhoneParseLib setting key re-set due to dialing plan change ");
        PhoneParserProvider.setSettingsKey(false);
        SpecialNumberCache.clearCache();

        if (checkVoicemail) {
            if (PermissionControl.getInstance().isEditCallerIdSettingsEnabled(getContext()) && !isWelcome) {
                IboUtils.updateCallerId(getActivity(), true);
            }

            ContactManager.getInstance().refreshContacts();
        }

        getActivity().setResult(Activity.RESULT_OK);

        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        // The call-intercept dialog is offered at most once. The check flag is cleared first, and
        // the shown flag is set when the dialog is dismissed. If no package is found or the dialog
        // is not shown, the screen finishes right away; otherwise it finishes on dismiss.
        if (!GeneralSettings.getInstance().isInterruptDialogDisplayed()
                && GeneralSettings.getInstance().isNeedCheckCallIntercept()) {
            GeneralSettings.getInstance().setNeedCheckCallIntercept(false);

            DialogInterface.OnDismissListener finishOnDismiss = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    GeneralSettings.getInstance().setInterruptDialogDisplayed(true);
                    finishAndNotify();
                }
            };
            String pkgName = RuntimeAppInstallChecker.getPackageToIntercept(getActivity());
            if (TextUtils.isEmpty(pkgName)
                    || !RuntimeAppInstallChecker.showCallInterceptDialog(getActivity(), pkgName, finishOnDismiss)) {
                finishAndNotify();
            }
        } else {
            finishAndNotify();
        }
    }

    /**
     * Finishes the activity and broadcasts its closing; only receivers holding the internal
     * permission receive the broadcast.
     */
    private void finishAndNotify() {
        getActivity().finish();
        getActivity().sendBroadcast(
                new Intent("com.ixlevan.android.DIALING_PALNS_CLOSED_NOTIFICATION"),
                "com.ixlevan.android.INTERNAL_PERMISSION");
    }

    /**
     * Must run before the new plan is saved, because it reads the previous plan as the origin.
     * From settings, it logs "Change Dialing Plan" only when a previous plan exists and the
     * country or area code differs. Otherwise it always logs "Set Up Dialing Plan". An empty area
     * code is reported as "Unknown".
     */
    private void trackDialingPlanChange(CountryRecord record, String areaCode) {
        if (isLaunchedFromSettings()) {
            CountryRecord originSelection = UserSettings.getInstance().getDialingPlan();
            String originAreaCode = null;
            if (originSelection != null) {
                originAreaCode = UserSettings.getInstance().getDialingPlanAreaCode(originSelection);
            }

            if (originSelection != null && (!originSelection.equals(record)
                    || !TextUtils.equals(originAreaCode, areaCode))) {

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("New Country Code", record.getName());
                parameters.put("New Area Code", TextUtils.isEmpty(areaCode) ? "Unknown" : areaCode);
                parameters.put("Origin Country Code", originSelection.getName());
                parameters.put("Origin Area Code", TextUtils.isEmpty(originAreaCode) ? "Unknown" : originAreaCode);

                int countryCount = DialingPlansStore.getDialingPlans().size();
                // "Multi Country" means more than one dialing plan is available to the user.
                parameters.put("User Type", countryCount > 1 ? "Multi Country" : "Normal");

                FlurryEvents.logEventWithProperties("Change Dialing Plan", parameters);
            }

        } else {
            Map<String, String> parameters = new HashMap<String, String>();

            parameters.put("Country Code", record.getName());
            parameters.put("Area Code", TextUtils.isEmpty(areaCode) ? "Unknown" : areaCode);

            FlurryEvents.logEventWithProperties("Set Up Dialing Plan", parameters);
        }
    }

    /**
     * The dialog is created once and then reused; it cannot be cancelled, so the user waits for
     * the callback.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait_unencryption));
            progressDialog.setIndeterminate(true);
        }

        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Success callback from either service. The task is read and reset before acting, so
     * setupDialingPlan and applyAndFinish run with the fragment idle. A finished N11 fetch starts
     * a ConferenceService fetch for the pending country and then applies the choice with
     * checkVoicemail set. A callback that arrives with no task running throws.
     */
    @Override
    public void onFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                final DialingPlanTask task = currentTask;
                currentTask = DialingPlanTask.NONE;

                switch (task) {
                    case DIALING_PLANS:
                        setupDialingPlan();
                        break;

                    case N11_RULES:
                        ConferenceService service = (ConferenceService) ServiceFactory.getInstance()
                                .getService(ConferenceService.class.getName());
                        service.fetch(String.valueOf(pendingCountry.getId()));

                        applyAndFinish(true);
                        break;

                    default:
                        throw new IllegalStateException("Call request called with wrong current task");

                }
            }
        });
    }

    /**
     * Handled as the failure path of both fetches. A failed dialing-plan download offers Retry,
     * which downloads again, or Cancel, which logs out. A failed N11 fetch offers Retry for the
     * pending country, or Cancel.
     */
    @Override
    public void onProgress(int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                final DialingPlanTask task = currentTask;
                currentTask = DialingPlanTask.NONE;

                switch (task) {
                    case DIALING_PLANS:
                        AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(getActivity())
                                .setIcon(R.drawable.symbol_exclamation)
                                .setTitle(R.string.fail_to_get_dialing_plan_dialog_title)
                                .setMessage(R.string.fail_to_get_dialing_plan_dialog_content)
                                .setPositiveButton(R.string.dialog_btn_retry,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                fetchDialingPlans();
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        forceLogout();
                                    }
                                })
                                .create();

                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        break;

                    case N11_RULES:
                        // Captured when the failure happens so the Cancel handler decides from
                        // that state. With no stored plan, or with the default plan missing, this
                        // is an initial setup, and Cancel logs out. Otherwise Cancel puts the
                        // stored plan back on screen.
                        final CountryRecord currentSelection = UserSettings.getInstance().getDialingPlan();
                        final boolean isDefaultMissing = DialingPlansStore.isDefaultPlanMissing();

                        dialog = AppAlertDialog.createKeyBlockingBuilder(getActivity())
                                .setIcon(R.drawable.symbol_exclamation)
                                .setTitle(R.string.n11_fetch_failure_dialog_title)
                                .setMessage(currentSelection == null || isDefaultMissing
                                        ? R.string.n11_fetch_failure_dialog_content_initial
                                        : R.string.n11_fetch_failure_dialog_content_change)
                                .setPositiveButton(R.string.dialog_btn_retry,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                fetchN11Rules(String.valueOf(pendingCountry.getId()));
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        if (currentSelection == null || isDefaultMissing) {
                                            forceLogout();
                                        } else {
                                            currentCountry = currentSelection;
                                            updateCountryView();
                                            updateIntroLabel();
                                        }
                                    }
                                })
                                .create();

                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        break;

                    default:
                        throw new IllegalStateException("Call request called with wrong current task");

                }

            }
        });
    }

    /**
     * The task is set and this fragment registered as listener before fetch starts, so the
     * callback can find the task.
     */
    private void fetchDialingPlans() {
        showProgress();

        currentTask = DialingPlanTask.DIALING_PLANS;
        DialingPlansService service = (DialingPlansService) ServiceFactory.getInstance()
                .getService(DialingPlansService.class.getName());

        service.setListener(this);
        service.fetch();
    }

    /**
     * Same sequence as fetchDialingPlans, but it fetches special-number rules for the given
     * country id.
     */
    private void fetchN11Rules(String countryId) {
        showProgress();

        currentTask = DialingPlanTask.N11_RULES;
        SpecialNumbersService service = (SpecialNumbersService) ServiceFactory.getInstance()
                .getService(SpecialNumbersService.class.getName());
        service.setListener(this);
        service.fetch(getActivity(), true, countryId);
    }

    /**
     * Used when setup cannot go on. It sets result code 11 and finishes the screen, then clears
     * the login state: the status check time, the phone number and the SSO and express-setup
     * flags. It marks logout as started, restarts the app with the stored login number and
     * extension, and resets the account and presence data.
     */
    private void forceLogout() {
        Logger3.warn(LOG_TAG, "N11 fetch fail force logout");
        getActivity().setResult(11);
        finishAndNotify();

        StatusResolver.lastChecked = 0l;
        GeneralSettings.getInstance().setPhoneNumber("");
        GeneralSettings.getInstance().setSsoLogin(false);
        UserSettings.getInstanceFor(getActivity()).setExpressSetupKey(false);
        UserSettings.getInstance().setSsoTrialUpgradeNow(false);
        UserSettings.getInstance().setSsoExpressSetupNow(false);

        GeneralSettings.getInstance().setLogoutStart(true);
        IxleVanApp.restartApplication(
                RcmProviderHelper.getLoginNumber(getActivity()),
                RcmProviderHelper.getLoginExt(getActivity()),
                "", false, true, true, getActivity());
        AccountResetter.reset(getActivity());
        PresenceDataStore.getInstance().clear();

    }
}
