/*
 * Builds the About screen of settings as a list of rows: legal, version, what's new, product tour,
 * send feedback, rate app, tell a friend and brand apps. Each row's click handler logs an event
 * and opens another screen, or starts a feedback email. Tell a Friend alone goes through
 * ClientInfoService. If the service needs a fetch, a waiting dialog is shown and requestCallback
 * resumes the task with identifier 35 when the fetch finishes, unless the user has canceled. The
 * three dialogs and the service live in fields and are dismissed or released in onDestroy.
 * finish() writes the tab state received at launch back to shared preferences.
 */
package com.ixlevan.android.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.diagnostics.AppInfoReport;
import com.lorsatec.android.logging.LogFilesSender;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.ibo.BrandResources;
import com.ixlevan.android.ibo.DialingPlanPolicy;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.ServiceListener;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.InstallUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ixlevan.android.whatsnew.ProductTourActivity;
import com.ixlevan.android.whatsnew.WhatsNewActivity;

import java.util.Calendar;

/**
 * Implements HeaderButtons so that the header's back button reaches onBackButtonClick; the other
 * header callbacks do nothing on this screen.
 */
public class About extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

	/**
	 * Tab state from the launching intent's "action_trans_tab_state" extra, saved again in
	 * finish(). onCreate replaces this empty default, so the value is null when the extra is
	 * absent.
	 */
	private String tabState = "";

	private TextView copyrightView;

	/**
	 * Set when the user cancels the waiting dialog and cleared by startAction. requestCallback
	 * checks it so that a result arriving after a cancel neither resumes the task nor shows the
	 * error dialog.
	 */
	private boolean fetchCanceled = false;
	/**
	 * Created lazily by getClientInfoService, which hands it requestCallback as its listener.
	 * onDestroy releases it only if it was created.
	 */
	private ClientInfoService clientInfoService = null;
	/**
	 * Built at the end of onCreate. It must exist before the first getClientInfoService call,
	 * because the listener is attached only when the service is created.
	 */
	private ServiceListener requestCallback;
	/**
	 * Each of these three dialogs has a show/dismiss pair. Dismissing sets the field to null, so a
	 * second dismiss does nothing.
	 */
	private ProgressDialog waitingDialog = null;
	private Dialog fetchErrorDialog = null;
    private LoginErrorDialog loginErrorDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

        // initialize the header view widget
        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setButtonsClickCallback(this);
        header.setTitleLayoutOnClickListener(null);
        // Setting header title text.
        header.setNameText(getResources().getString(R.string.settings_header_about_title), this);

		// getStringExtra returns null when the extra is missing, and finish() then stores that
		// null.
		tabState = getIntent().getStringExtra("action_trans_tab_state");

		// Legal
		TextView privacy_policy = (TextView) findViewById(R.id.about_privacy_policy).findViewById(R.id.name);
		privacy_policy.setText(R.string.settings_item_legal);

		// Rows share one item layout. Rows that show only a name hide the label view, as here.
		View v= findViewById(R.id.about_privacy_policy).findViewById(R.id.label);
		v.setVisibility(View.GONE);

		g.a(findViewById(R.id.about_privacy_policy), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                Logger3.info("[RC]About", "User: Privacy Policy");
				FlurryEvents.logEventWithNamedParam("About Visited",
	                	"Options", "Legal");
				Intent intent = new Intent();
				// On tablets the legal screen is started for a result (request code 31), so
				// onActivityResult can close this screen too when it comes back canceled. On
				// phones it is started without a result.
				if(ActivityUtils.isTablet()) {
					intent.setClass(About.this, LegalForTablet.class);
					startActivityForResult(intent, 31);
				} else {
					intent.setClass(About.this, Legal.class);
					startActivity(intent);
				}
			}

		});

		// RC Version
		TextView version = (TextView) findViewById(R.id.about_version).findViewById(R.id.name);
		version.setText(R.string.settings_item_version_title);
		((TextView) findViewById(R.id.about_version).findViewById(R.id.label)).setText(getVersionText());
        findViewById(R.id.about_version).findViewById(R.id.item_layout).setBackgroundResource(R.drawable.bg_list_item_selector);

        // What's New
        findViewById(R.id.about_whats_new).setVisibility(AccountResetter.isNewOrUpdatedInstall(this)?View.VISIBLE:View.GONE);
        TextView whatsNew = (TextView) findViewById(R.id.about_whats_new).findViewById(R.id.name);
        whatsNew.setText(R.string.settings_item_whats_new_title);
        findViewById(R.id.about_whats_new).findViewById(R.id.item_layout).setBackgroundDrawable(null);
        findViewById(R.id.about_whats_new).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.about_whats_new), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
              	FlurryEvents.logEventWithDefaults("What's New visited");
              	FlurryEvents.logEventWithNamedParam("About Visited",
                		"Options", "What's New");
				Intent intent = new Intent(About.this, WhatsNewActivity.class);
                // The screens passed to the next activity come from the brand resources for the
                // current user's brand id. The product tour row below does the same with the intro
                // screens.
                intent.putExtra("screens", new BrandResources(UserInfoUtils.getBrandId2(About.this)).getWhatsNewScreens());
                // The same three boolean extras, all false, are passed by the product tour row
                // below.
                intent.putExtra("go_to_background_on_back", false);
				intent.putExtra("should_check_voip_calls", false);
				intent.putExtra("should_save_state", false);
                About.this.startActivity(intent);
			}
		});

        // The tour row's item background is cleared only when the What's New row is hidden.
        // Otherwise it keeps the background from its layout.
        if (!AccountResetter.isNewOrUpdatedInstall(this)) {
            findViewById(R.id.about_new_user_intro).findViewById(R.id.item_layout).setBackgroundDrawable(null);
        }
        View product_tour=findViewById(R.id.about_new_user_intro);
        product_tour.setVisibility(View.VISIBLE);
        TextView firstProductTour = (TextView) findViewById(R.id.about_new_user_intro).findViewById(R.id.name);
        firstProductTour.setText(R.string.settings_item_new_user_intro);
        findViewById(R.id.about_new_user_intro).findViewById(R.id.label).setVisibility(View.GONE);


        g.a(findViewById(R.id.about_new_user_intro), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FlurryEvents.logEventWithNamedParam("About Visited",
                        "Options", "Product Tour");
                Intent intent = new Intent(About.this, ProductTourActivity.class);
                intent.putExtra("screens", new BrandResources(UserInfoUtils.getBrandId2(About.this)).getIntroScreens());
                intent.putExtra("go_to_background_on_back", false);
                intent.putExtra("should_check_voip_calls", false);
                intent.putExtra("should_save_state", false);
                About.this.startActivity(intent);
            }

        });


		//Send Feedback
		TextView txtFeed = ((TextView) findViewById(R.id.about_send_feedback).findViewById(R.id.name));
		txtFeed.setText(R.string.settings_item_send_feedback_title);

        findViewById(R.id.about_send_feedback).findViewById(R.id.label).setVisibility(View.GONE);

		g.a(findViewById(R.id.about_send_feedback), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendFeedbackEmail();
			}

		});

        View review=findViewById(R.id.about_rate_app);
        review.setVisibility(View.VISIBLE);
        TextView txtReview = (TextView) findViewById(R.id.about_rate_app).findViewById(R.id.name);
        txtReview.setText(R.string.settings_about_rate_app_title);

        ((ImageView) findViewById(R.id.about_rate_app).
                findViewById(R.id.imgright)).setImageResource(R.drawable.ic_star_normal);

        findViewById(R.id.about_rate_app).findViewById(R.id.label).setVisibility(View.GONE);

        g.a(findViewById(R.id.about_rate_app), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger3.info("[RC]About", "User: Rate app");
                FlurryEvents.logEventWithDefaults("Feedback Rate App");
                FlurryEvents.logEventWithNamedParam("About Visited",
                        "Options", "Rate Application");
                // Opens the store page for the fixed package name "com.ixlevan.android", not for
                // getPackageName().
                InstallUtils.openStorePage(About.this, "com.ixlevan.android");
            }

        });

		// Tell a Friend
		final View tellAFriendLayout = findViewById(R.id.about_tell_a_friend);
		// The row appears only when the provider holds a non-empty mobile-web tell-a-friend value.
		// Otherwise it stays hidden with no click handler.
		if (!TextUtils.isEmpty(RcmProviderHelper.getMobileWebTellAFriend(this))) {
			tellAFriendLayout.setVisibility(View.VISIBLE);
			((TextView) tellAFriendLayout.findViewById(R.id.name)).setText(R.string.settings_item_tell_a_friend_title);
			tellAFriendLayout.findViewById(R.id.label).setVisibility(View.GONE);
			g.a(tellAFriendLayout, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Logger3.info("[RC]About", "User: Tell a Friend");
					FlurryEvents.logEventWithDefaults("Tell a friend");
					FlurryEvents.logEventWithNamedParam("About Visited",
							"Option",
							"Tell a Friend");

					// 35 is the task identifier. requestCallback.onFinished also uses it when it
					// resumes after a fetch.
					startAction(35);
				}

			});
		} else {
			tellAFriendLayout.setVisibility(View.GONE);
		}

		//Apps
		View layoutApps = findViewById(R.id.about_brand_apps);
		TextView txtApps = ((TextView) layoutApps.findViewById(R.id.name));
		// The row title is a format string filled in with the app name from app_name_in_about.
		txtApps.setText(String.format(getString(R.string.settings_item_brand_apps),
				getString(R.string.app_name_in_about)));
		layoutApps.findViewById(R.id.label).setVisibility(View.GONE);

		g.a(layoutApps, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Logger3.info("[RC]About", "User: brand apps");
				FlurryEvents.logEventWithNamedParam("About Visited",
	                	"Options", "Apps");

				Intent intent = new Intent();
				if(ActivityUtils.isTablet()) {
					intent.setClass(About.this, RCAppsActivityForTablet.class);
					// Request code 32 lets onActivityResult close this screen when the tablet apps
					// screen returns canceled.
					startActivityForResult(intent, 32);
				} else {
					intent.setClass(About.this, RCAppsActivity.class);
					startActivity(intent);
				}
			}

		});
		findViewById(R.id.about_brand_apps).findViewById(R.id.item_layout).setBackgroundDrawable(null);

		copyrightView = (TextView) findViewById(R.id.copyright);

		// help and do not sell info
		findViewById(R.id.help_container).setVisibility(View.GONE);
		View doNotSellInfoView = findViewById(R.id.about_do_not_sell_info);
		findViewById(R.id.about_privacy_policy).findViewById(R.id.layout).setBackgroundDrawable(null);
		doNotSellInfoView.setVisibility(View.GONE);

		// Runs last in onCreate. No click can reach getClientInfoService before requestCallback is
		// set.
		createRequestCallback();
	}

    /**
     * Clears any earlier cancel, then either starts a client info fetch or runs the task at once.
     * When a fetch is needed, taskIdentifier is not kept: onFinished resumes with the fixed value
     * 35, which matches the only caller here.
     */
    private void startAction(int taskIdentifier) {
        // Also stores the field, which getClientInfoService may already have filled.
        clientInfoService = getClientInfoService();
        this.fetchCanceled = false;
        if (clientInfoService.needsFetch(this)) {
			requestClientInfo();
		} else {
            clientInfoService.fetch(taskIdentifier, this);
        }
    }

	 /**
	  * Without a network, only the no-network dialog is shown and no fetch starts. With a network,
	  * the fetch starts first and the waiting dialog opens right after it.
	  */
	 private void requestClientInfo() {
	 	if(NetworkUtils.isNetworkAvailable()) {
            getClientInfoService().fetch();
            showWaitingDialog();
        } else {
            showNoNetworkDialog();
        }
	 }

    /**
     * Looks up the shared service from ServiceFactory on first use and attaches requestCallback to
     * it. Later calls return the cached field.
     */
    private ClientInfoService getClientInfoService() {
        if (clientInfoService == null) {
            clientInfoService = (ClientInfoService) ServiceFactory.getInstance().getService(
                ClientInfoService.class.getName());
            clientInfoService.setListener(requestCallback);
        }
        return clientInfoService;
    }

	/**
	 * Closes any earlier waiting dialog first, so at most one is open. Canceling it, for example
	 * with back, marks the fetch as canceled instead of stopping it.
	 */
	private void showWaitingDialog() {
		dismissWaitingDialog();

		waitingDialog = new ProgressDialog(this);
		waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Logger3.verbose("[RC]About", "progressBar cancels by user");
				dismissWaitingDialog();
				fetchCanceled = true;
			}
		});
		waitingDialog.setMessage(getString(R.string.settings_fetch_url_wait));
		waitingDialog.show();
	}

	/**
	 * dismiss() can throw if the dialog's window is already gone. The error is only logged, and
	 * the field stays set because the null assignment is skipped.
	 */
	private void dismissWaitingDialog() {
		try {
			if (waitingDialog != null) {
				waitingDialog.dismiss();
				waitingDialog = null;
			}
		} catch (Throwable e) {
			Logger3.error("[RC]About", "safeDismissWaitingDialog error=" + e.toString());
		}
	}

	/**
	 * UI work in both callbacks is posted to the main looper, so the service may call them on any
	 * thread.
	 */
	private void createRequestCallback() {
		requestCallback = new ServiceListener() {

			@Override
			public void onFinished() {
				new Handler(About.this.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						dismissWaitingDialog();
					}
				});
				Logger3.verbose("[RC]About", "setRequest onSuccess isCanceled=" + fetchCanceled);
				if (!fetchCanceled) {
					clientInfoService.fetch(35, About.this);
				}
			}

			@Override
			public void onProgress(int progress) {
				new Handler(About.this.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						dismissWaitingDialog();
					}
				});

				if (!fetchCanceled) {
					new Handler(About.this.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							showFetchSettingsError();
						}
					});
				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 31) {
			if (resultCode == RESULT_CANCELED) {
				finish();
				return;
			}
		} else if (requestCode == 32) {
			if (resultCode == RESULT_CANCELED) {
				finish();
				return;
			}
		} else if (requestCode == 33 ) {
			if (resultCode == RESULT_CANCELED) {
				finish();
				return;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
				intent.putExtra(Intent.EXTRA_TEMPLATE, true);
				IxleVanApp.getAppContext().sendBroadcast(intent);
			}
		}, 500);

	}

	protected void onResume() {
		super.onResume();
		// Settings Copyright
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		if (year < 2014) {
			year = 2014; // set the minimum value
		}
		String newCopyrightText = this.getString(R.string.about_copyright, year);

		copyrightView.setText(newCopyrightText);
		copyrightView.setVisibility(View.VISIBLE);
		copyrightView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
	    dismissWaitingDialog();
		dismissFetchSettingsError();
		dismissNoNetworkDialog();
		if (clientInfoService != null) {
			clientInfoService.release();
		}
	}

	@Override
	public void finish() {
		super.finish();

		SharedPreferences sp = this.getSharedPreferences("com.ixlevan.android.main_menu_state", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("state", tabState);
		editor.apply();

	}

	public static String getVersionText() {
		String versionText = AppInfoReport.getBaseVersion() + ".1";
		String versionType = "11";

		if (!TextUtils.isEmpty(versionType) && !"null".equals(versionType)) {
			versionText += "." + versionType;
		}
		return versionText;
	}

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

	@Override
	public void onBackButtonClick() {
		setResult(RESULT_OK);
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
	}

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

	/**
	 * The subject is built from the app name, version, login number, device model and OS release.
	 * The body is the body prefix, the full subject, the network operator when known, and the
	 * mailbox id. LogFilesSender then collects log files and sends everything to the feedback
	 * address.
	 */
	private void sendFeedbackEmail() {
        Logger3.info("[RC]About", "User: Send Feedback");
        FlurryEvents.logEventWithDefaults("Feedback Email");
        FlurryEvents.logEventWithNamedParam("About Visited",
        		"Options",
				"Send Feedback Email");

        String mailSubject;
        String mailTo;
        String mailBody;

        // generate e-mail title.
        String version = AppInfoReport.getBaseVersion() + ".1.11";
        String applicationName = getString(R.string.app_name_in_about);

        String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
        String devicePlatform = Build.VERSION.RELEASE;
        String userNumber = PhoneParserProvider.formatCanonical(RcmProviderHelper.getLoginNumber(this));

        // A non-empty login extension is appended after "*", so a canonical number N with
        // extension 101 appears as N*101.
        String accountId = RcmProviderHelper.getLoginExt(this);
        if (!TextUtils.isEmpty(accountId)) {
            userNumber += "*" + accountId;
        }

        mailSubject = getString(R.string.settings_feedback_subject_value,
				applicationName,
				version,
				userNumber,
				deviceInfo,
				devicePlatform);

        mailTo = getString(R.string.settings_about_feedback_email);

        // generate e-mail body.
        long mailboxId = UserSettings.getInstance().getCurrentMailboxId();
        String operator = "";
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The operator is left empty when the telephony service is unavailable.
        if (telephonyManager != null) {
             operator = telephonyManager.getNetworkOperatorName();
        }
        // for providing e-mail body
    	String bodyBegin = getString(R.string.settings_feedback_body_value);
        // An empty operator is dropped from the body. The body then ends ", <mailboxId>" instead
        // of ", <operator>, <mailboxId>".
        if (TextUtils.isEmpty(operator)) {
            mailBody = bodyBegin + mailSubject + ", " + mailboxId;
        } else {
        	mailBody = bodyBegin + mailSubject + ", " + operator + ", " + mailboxId;
        }

        LogFilesSender mailManager = new LogFilesSender(this);
		mailManager.setEmailDetails(new String[] { mailTo }, mailSubject, mailBody);
		mailManager.startCollecting();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		if (grantResults != null && grantResults.length == 0) {
			return;
		}
	}

    /**
     * Replaces any open no-network dialog, so only one is shown.
     */
    private void showNoNetworkDialog() {
        dismissNoNetworkDialog();
        loginErrorDialog = new LoginErrorDialog(this, getString(R.string.network_not_available));
        loginErrorDialog.setTitle(getString(R.string.error_code_alert_no_connection_title));
        loginErrorDialog.setMessage(getString(R.string.send_message_error_network));
        loginErrorDialog.show();
    }

    private void dismissNoNetworkDialog() {
        try {
            if (loginErrorDialog != null) {
                loginErrorDialog.dismiss();
                loginErrorDialog = null;
            }
        } catch (Throwable e) {
            Logger3.error("[RC]About", "safeDismissClientInfoLoadingDialog error=" + e.toString());
        }
    }

	/**
	 * Replaces any open error dialog. Both OK and cancel clear the field, so the dialog is not
	 * dismissed twice.
	 */
	private void showFetchSettingsError() {
		dismissFetchSettingsError();

        fetchErrorDialog = AppAlertDialog.createKeyBlockingBuilder(this)
                .setTitle(R.string.unable_to_Load_Page)
                .setMessage(R.string.fetch_settings_url_error_message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        dismissFetchSettingsError();
                        Logger3.verbose("[RC]About", "fetch settings url error");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissFetchSettingsError();
                    }
                }).create();
        fetchErrorDialog.show();
	}

	private void dismissFetchSettingsError() {
		try {
			if (fetchErrorDialog != null) {
				fetchErrorDialog.dismiss();
				fetchErrorDialog = null;
			}
		} catch (Throwable e) {
			Logger3.error("[RC]About", "safeDismissClientInfoLoadFailureDialog error=" + e.toString());
		}
	}

}
