/*
 * Shows a settings menu whose entries depend on the user type, the service tier and the brand. A
 * tapped entry either sends a numeric option to ClientInfoService or, for general settings, opens
 * the Settings activity. Tapping an option stores it in pendingOption. If the service says it
 * needs a fetch, a network check, a plain fetch and a progress dialog come first, and the shared
 * requestListener later either continues with the stored option or shows an error. The canceled
 * flag, set when the user cancels the progress dialog, stops the listener from acting. On finish
 * the tab state passed in the launching intent is saved to private preferences.
 */
package com.ixlevan.android.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.ActivityListener;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.ibo.BrandResources;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.ServiceListener;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RestartAppIntentReceiver;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;

public class Settings5 extends SwipeBackActivity implements ActivityListener, HeaderViewBase.HeaderButtons {

    private static final String TAG = "[RC]Settings5";

    /**
     * Name of the private preferences file that finish writes the tab state into, under the key
     * "state".
     */
    private static final String SETTINGS_SHARED_PREFERENCES = "com.ixlevan.android.main_menu_state";

    /**
     * Option code of the last tapped entry, kept so the listener's onFinished can continue with it
     * once the prerequisite fetch completes.
     */
    private int pendingOption = 0;
    /**
     * Starts empty, but onCreate overwrites it with the launching intent's extra, which is null
     * when that extra is absent.
     */
    private String tabState = "";
    private ProgressDialog progressDialog = null;
    private Dialog errorDialog = null;
    private LoginErrorDialog loginErrorDialog = null;
    private ClientInfoService clientInfoService = null;
    /**
     * Set when the progress dialog is cancelled and cleared by every startAction; while true, the
     * listener neither continues the option nor shows the fetch error.
     */
    private boolean canceled = false;
    /**
     * Built once in onCreate and handed to the service only when getClientInfoService first
     * creates it.
     */
    private ServiceListener requestListener;

    /**
     * Registered in onCreate, then unregistered and cleared in onDestroy.
     */
    RestartAppIntentReceiver restartAppReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabState = getIntent().getStringExtra("action_trans_tab_state");

        int orientation = DeviceUtils.getOrientation(this);
        setupViews(orientation);

        ((HeaderViewBase) findViewById(R.id.settings5_header)).setButtonsClickCallback(this);

        // Must run before any entry can be tapped, because getClientInfoService passes
        // requestListener to the service only at the moment it first creates the service.
        createRequestListener();

        restartAppReceiver = RestartAppIntentReceiver.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The service is released only if an option was ever started or the getter was called.
        if (clientInfoService != null) clientInfoService.release();

        // Each dismiss helper does nothing when its dialog is null and logs instead of throwing,
        // so all three can run here whichever dialogs were shown.
        dismissProgressDialog();
        dismissErrorDialog();
        dismissNetworkErrorDialog();

        if (restartAppReceiver != null) {
            restartAppReceiver.unregister();
            restartAppReceiver = null;
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish(); apply() writes in the background, so saving the tab state
        // does not delay leaving the screen.
        getSharedPreferences(SETTINGS_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString("state", tabState)
                .apply();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The Handler uses the calling thread's looper, here the main thread, so the broadcast
        // goes out 500 ms after every onStart, including each return from the Settings screen.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
                IxleVanApp.getAppContext().sendBroadcast(intent);
            }
        }, 500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Decides each entry's visibility from userType and tierServiceType. For example, an admin on
     * tier 4 of another brand sees account info, phone system, billing and the fax-tier general
     * label, with both dividers hidden. A non-admin outside tier 4 sees only my extension and
     * general.
     */
    private void setupViews(int orientation) {
        setContentView(R.layout.settings5_portrait);

        // user type 1 is an admin, tier service type 4 is a fax-only account
        int userType = UserInfoUtils.getUserType(this);
        int tierServiceType = UserInfoUtils.getTierServiceType(this);
        View item;
        int visibleIndex = 1;

        // Account info appears only for tier 4; its listener logs the tap and starts option 34.
        if (tierServiceType == 4) {
            item = findViewById(R.id.item_account_info);
            item.setVisibility(View.VISIBLE);
            ((ImageView) item.findViewById(R.id.image)).setImageResource(R.drawable.ico_extension);
            ((TextView) item.findViewById(R.id.text)).setText(R.string.settings5_item_account_info);
            g.a(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger3.info(TAG, "User: RCFax Account info");
                    startAction(34);
                }
            });
            ++visibleIndex;
        } else {
            findViewById(R.id.item_account_info).setVisibility(View.GONE);
        }

        // Both dividers show only for admins outside tier 4, so a tier 4 admin gets no dividers.
        if (userType == 1 && tierServiceType != 4) {
            findViewById(R.id.divider_admin).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.divider_admin).setVisibility(View.GONE);
        }

        // Phone system settings
        item = findViewById(R.id.item_phone_system);
        // Admins and tier 4 accounts see phone system, which starts option 31.
        if (userType == 1 || tierServiceType == 4) {
            ++visibleIndex;
            item.setVisibility(View.VISIBLE);
            ((ImageView) item.findViewById(R.id.image)).setImageResource(R.drawable.ico_phone_system);
            ((TextView) item.findViewById(R.id.text)).setText(R.string.settings5_item_phone_system);
            g.a(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger3.info(TAG, "User: Phone System");
                    FlurryEvents.logEvent("Select Settings", "Option", "Phone System");

                    startAction(31);
                }
            });
        } else {
            item.setVisibility(View.GONE);
        }

        if (userType == 1 && tierServiceType != 4) {
            findViewById(R.id.divider_user).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.divider_user).setVisibility(View.GONE);
        }

        // international calling /billings
        if (UserInfoUtils.isBrand7310(this)) {
            // Brand 7310 never shows billing; international calling (option 32) is shown to admins
            // only, and tier 4 alone does not qualify here.
            findViewById(R.id.item_billing).setVisibility(View.GONE);
            item = findViewById(R.id.item_international_calling);
            if (userType == 1) {
                ++visibleIndex;
                item.setVisibility(View.VISIBLE);
                ((ImageView) item.findViewById(R.id.image)).setImageResource(R.drawable.ico_international);
                ((TextView) item.findViewById(R.id.text)).setText(R.string.settings5_item_international_calling);
                g.a(item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger3.info(TAG, "User: International Calling");
                        FlurryEvents.logEvent("Select Settings", "Option", "International Calling");
                        startAction(32);
                    }
                });
            } else {
                item.setVisibility(View.GONE);
            }
        } else {
            // Other brands never show international calling; billing (option 33) is shown to
            // admins or tier 4, with its icon taken from BrandResources for the user's brand id.
            findViewById(R.id.item_international_calling).setVisibility(View.GONE);
            item = findViewById(R.id.item_billing);
            if (userType == 1 || tierServiceType == 4) {
                ++visibleIndex;
                item.setVisibility(View.VISIBLE);
                ((ImageView) item.findViewById(R.id.image)).setImageResource(new BrandResources(UserInfoUtils.getBrandId2(this)).getBillingIcon());
                ((TextView) item.findViewById(R.id.text)).setText(R.string.settings5_item_billing);
                g.a(item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger3.info(TAG, "User: Billing");
                        FlurryEvents.logEvent("Select Settings", "Option", "Billings");
                        startAction(33);
                    }
                });
            } else {
                item.setVisibility(View.GONE);
            }
        }


        // My extension
        item = findViewById(R.id.item_my_extension);
        // Reads the divider visibility set earlier, so this check must stay after that block; the
        // selector background is added only for admins outside tier 4.
        if (findViewById(R.id.divider_admin).getVisibility() == View.VISIBLE) {
            item.setBackgroundResource(R.drawable.bg_list_item_selector);
        }
        // Every user outside tier 4 gets my extension, which starts option 30.
        if (tierServiceType != 4) {
            ++visibleIndex;
            item.setVisibility(View.VISIBLE);
            ((ImageView) item.findViewById(R.id.image)).setImageResource(R.drawable.ico_extension);
            ((TextView) item.findViewById(R.id.text)).setText(R.string.settings5_item_my_extension);
            g.a(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger3.info(TAG, "User: Incoming Calls");
                    FlurryEvents.logEvent("Select Settings", "Option", "Extension Settings");
                    startAction(30);
                }
            });
        } else {
            item.setVisibility(View.GONE);
        }


        // General app settings
        item = findViewById(R.id.item_general);
        // General settings is the only entry shown in every case.
        item.setVisibility(View.VISIBLE);
        ((ImageView) item.findViewById(R.id.image)).setImageResource(R.drawable.ico_app_settings);
        String tag;
        // Tier 4 gets its own label; the chosen text is kept in tag for the click handler.
        if (tierServiceType == 4) {
            tag = getString(R.string.settings5_item_general_fax_tier);
            ((TextView) item.findViewById(R.id.text)).setText(tag);
        } else {
            tag = getString(R.string.my_mobile_app_settings);
            ((TextView) item.findViewById(R.id.text)).setText(tag);
        }
        // The label text doubles as the view tag, which the click handler reads back and passes to
        // Settings as the intent_from_settings5 extra.
        item.setTag(tag);

        g.a(item, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger3.info(TAG, "User: General");
                FlurryEvents.logEvent("Select Settings", "Option", "Application Settings");
                Intent intent = new Intent(Settings5.this, Settings.class);
                intent.putExtra("intent_from_settings5", (String) v.getTag());
                // Request code 10 lets onActivityResult recognise the return from this screen.
                startActivityForResult(intent, 10);
            }
        });


    }

    /**
     * The HeaderButtons callbacks are all empty, so header taps do nothing on this screen.
     */
    @Override
    public void onLeftButtonClick() {
    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onBackButtonClick() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the settings screen reports 11 when the user has logged out
        if (requestCode == 10 && resultCode == 11) {
            // Going through finish also saves the tab state to preferences.
            finish();
        }
    }

    private void showProgressDialog() {
        // Any previous progress dialog is dismissed first, so at most one is tracked at a time.
        dismissProgressDialog();

        progressDialog = new ProgressDialog(this);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Logger3.verbose(TAG, "progressBar cancels by user");
                dismissProgressDialog();
                // From here the listener ignores its callbacks until the next startAction resets
                // the flag.
                canceled = true;
            }
        });
        progressDialog.setMessage(getString(R.string.settings_fetch_url_wait));
        progressDialog.show();
    }

    private void showFetchError() {
        // Dismissing first replaces any existing error dialog instead of stacking a second one.
        dismissErrorDialog();
        // Both the OK button and cancelling clear the field through dismissErrorDialog, so a later
        // show or onDestroy finds nothing left to dismiss.
        errorDialog = AppAlertDialog.createKeyBlockingBuilder(this)
                .setTitle(R.string.unable_to_Load_Page)
                .setMessage(R.string.fetch_settings_url_error_message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissErrorDialog();
                        Logger3.verbose(TAG, "fetch settings url error");
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dismissErrorDialog();
                    }
                }).create();
        errorDialog.show();
    }

    private void showNetworkError() {
        // Shown instead of a fetch when NetworkUtils reports no connection; any earlier network
        // dialog is dismissed first.
        dismissNetworkErrorDialog();

        loginErrorDialog = new LoginErrorDialog(this, getString(R.string.network_not_available));
        loginErrorDialog.setTitle(getString(R.string.error_code_alert_no_connection_title));
        loginErrorDialog.setMessage(getString(R.string.send_message_error_network));
        loginErrorDialog.show();
    }

    /**
     * Nulling the field after dismiss makes repeat calls do nothing; any Throwable from dismiss is
     * caught and logged so callers such as onDestroy keep going.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {
            Logger3.error(TAG, "safeDismissClientInfoLoadingDialog error=" + e.toString());
        }
    }

    private void dismissErrorDialog() {
        try {
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }
        } catch (Throwable e) {
            Logger3.error(TAG, "safeDismissClientInfoLoadFailureDialog error=" + e.toString());
        }
    }

    private void dismissNetworkErrorDialog() {
        try {
            if (loginErrorDialog != null) {
                loginErrorDialog.dismiss();
                loginErrorDialog = null;
            }
        } catch (Throwable e) {
            Logger3.error(TAG, "safeDismissClientInfoLoadingDialog error=" + e.toString());
        }
    }


    private void createRequestListener() {
        // Shared by every tapped option through the single service instance; it acts on the
        // current values of pendingOption and canceled when a callback arrives.
        requestListener = new ServiceListener() {

            @Override
            public void onFinished() {
                // Dialog work is posted to the main looper so it runs on the UI thread whichever
                // thread delivers the callback, while the follow-up fetch runs directly on the
                // delivering thread.
                new Handler(Settings5.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });
                Logger3.verbose(TAG, "setRequest onSuccess isCanceled=" + canceled);
                if (!canceled) {
                    // Continues the option stored by startAction, for example 31 after a phone
                    // system tap, now that the prerequisite fetch has finished.
                    clientInfoService.fetch(pendingOption, Settings5.this);
                }
            }

            @Override
            public void onProgress(int progress) {
                // This callback acts as the failure path: it dismisses the progress dialog and,
                // unless the user cancelled, shows the fetch error dialog.
                new Handler(Settings5.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });

                if (!canceled) {
                    Logger3.verbose(TAG, "rest request onFailure");
                    new Handler(Settings5.this.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showFetchError();
                        }
                    });
                }
            }
        };
    }

    private void requestClientInfo() {
        // Without a network connection, only the network error dialog appears and no fetch starts.
        if (NetworkUtils.isNetworkAvailable()) {
            getClientInfoService().fetch();
            showProgressDialog();
        } else {
            showNetworkError();
        }
    }


    /**
     * Example: tapping phone system stores 31 and clears canceled. If needsFetch is true and the
     * network is up, a plain fetch starts with a progress dialog, and onFinished later calls
     * fetch(31, this). Otherwise fetch(31, this) runs at once.
     */
    private void startAction(int option) {
        pendingOption = option;
        canceled = false;
        clientInfoService = getClientInfoService();
        if (clientInfoService.needsFetch(this)) {
            requestClientInfo();
        } else {
            clientInfoService.fetch(option, this);
        }
    }

    /**
     * Created lazily from ServiceFactory and cached in the field, so all options share one
     * instance and one listener.
     */
    public ClientInfoService getClientInfoService() {
        if (clientInfoService == null) {
            clientInfoService = (ClientInfoService) ServiceFactory.getInstance()
                    .getService(ClientInfoService.class.getName());
            // The listener is attached only here, on first creation, which is why requestListener
            // must already exist by then.
            clientInfoService.setListener(requestListener);
        }
        return clientInfoService;
    }


}
