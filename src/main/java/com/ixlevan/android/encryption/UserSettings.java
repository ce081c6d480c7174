/*
 * Holds per-user settings, each getter and setter reading or writing one key through the inherited
 * store at a URI built from the id this instance was made with. getInstanceFor hands out one
 * shared instance and rebuilds it when the app context or the current user id from GeneralSettings
 * changes. As a result, the per-instance caches (encryption flag, dialing plan, calling code,
 * contacts tab) belong to one user and are dropped with it. The mailbox id cache is static, uses
 * -2 for "not loaded", and is reset whenever the instance is rebuilt. Some getters also migrate
 * older storage: the calling code from the dialing plan, and the contacts tab from a separate
 * preferences file.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.dialingplans.DialingPlansStore;
import com.ixlevan.android.ibo.DialingPlanFragment;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.rcfragments.ContactsTabFragment;

import java.util.List;

public class UserSettings extends BasePreferences {

	private static String logTag = "CurrentUserSettings";

	// -2 is invalid
	private static volatile long cachedMailboxId = -2;

	/**
	 * User id the shared instance was built for. It starts at 0, but the first call still builds
	 * an instance because instance is null.
	 */
	private static volatile long cachedUserId;

	private Context context;

	/**
	 * Holds the value of GeneralSettings.getCurrentUser at creation. It selects the settings URI,
	 * so every key read or written here is scoped to it.
	 */
	private long mailboxId;

	private static volatile UserSettings instance;

	/** The app whose settings the statics hold: a new app (process) has loaded none yet. */
	private static volatile Context lastContext;

	/**
	 * Decoded dialing plan, set by setDialingPlan or lazily by getDialingPlan. Null means it has
	 * not been read yet or nothing is stored.
	 */
	private volatile CountryRecord dialingPlan = null;

	/**
	 * Null until the flag is first read or set. After that, isEncrypted never rereads storage for
	 * this instance.
	 */
	private volatile Boolean encryptedCache = null;

	// current user calling code
	private volatile String callingCodeCache = null;

	/**
	 * Last tab read or written. setContactsTab compares against it to skip writing the same tab
	 * again.
	 */
	private volatile ContactsTabFragment.ContactsTabType contactsTabCache = null;

	private UserSettings(Context context, long mailboxId) {
        this.context = context;
        this.mailboxId = mailboxId;
		// Zero or negative means there is no current user, but the instance is still built and
		// handed out.
		if (this.mailboxId <= 0) {
			Logger3.warn(logTag, "current user is null");
		}
	}

	public static UserSettings getInstance() {
		Context context = IxleVanApp.getAppContext();
		return UserSettings.getInstanceFor(context);
	}

	/**
	 * The context is used only when a new instance is created. Example: user 5 is cached and the
	 * current user becomes 7, so userId != cachedUserId; a fresh instance for 7 replaces the old
	 * one and cachedMailboxId goes back to -2.
	 */
	public static UserSettings getInstanceFor(Context context) {
		long userId = GeneralSettings.getInstance().getCurrentUser();
		// Compares by reference. A different app context object means the statics were filled for
		// another app instance, so they are dropped.
		if (lastContext != IxleVanApp.getAppContext()) {
			lastContext = IxleVanApp.getAppContext();
			cachedMailboxId = -2;
			instance = null;
		}

		if (userId != cachedUserId || instance == null) {
			cachedUserId = userId;
			cachedMailboxId = -2;
			instance = new UserSettings(context, userId);
		}

		return instance;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected Uri getSettingsUri() {
		// Each mailboxId gets its own URI, which keeps one user's keys apart from another's.
		return UriHelper.buildSettingsUriForMailbox("user_settings", mailboxId);
	}

	public String getRefreshToken() {
		// Logs only that the token was read, never its value.
		Logger3.info(logTag, "get refresh token ");
		return getString("user_rest_refresh_token", null);
	}

	public void setRefreshToken(String token) {
		Logger3.info(logTag, "set refresh token");
		putString("user_rest_refresh_token", token);
		// A null or empty token leaves the lost flag unchanged; only a real token clears it.
		if (!TextUtils.isEmpty(token)) {
			GeneralSettings.getInstance().setUserRestRefreshTokenLost(false);
		}
	}

    /**
     * Counterpart of setRefreshToken: stores null and has GeneralSettings record the token as
     * lost.
     */
    public void clearRefreshToken() {
        Logger3.info(logTag, "clear refresh token");
        putString("user_rest_refresh_token", null);
        GeneralSettings.getInstance().setUserRestRefreshTokenLost(true);
    }

	public void setRefreshTokenCreateTime(long time) {
		Logger3.info(logTag, "set refresh token create time:" + time);
		putLong("refresh_token_create_time", time);
	}

	public long getRefreshTokenCreateTime() {
		return getLong("refresh_token_create_time", 0L);
	}

	public void setCanBeOfflineMode(boolean value) {
		putBoolean("can_be_offline_mode", value);
	}

	public boolean isCanBeOfflineMode() {
		return getBoolean("can_be_offline_mode", false);
	}

	public String getOfflineModeSupportVersion() {
		return getString("offline_mode_support_version", "");
	}

	public void setOfflineModeSupportVersion(String value) {
		putString("offline_mode_support_version", value);
	}

	public void setCloudPersonalContactsSyncToken(String token) {
		putString("CloudPersonalContactsSyncToken", token);
	}

	public String getCloudPersonalContactsSyncToken() {
		return getString("CloudPersonalContactsSyncToken", "");
	}

	// Sets encrypted flag for currently loged-in user
	public void setEncrypted(boolean encrypted) {
		Logger3.verbose(logTag, "Set encrypted: " + encrypted + " mailboxId: " + mailboxId);
		encryptedCache = encrypted;
		putBoolean("user_encrypted", encrypted);
	}

	public boolean isEncrypted() {
		if (encryptedCache == null) {
			encryptedCache = getBoolean("user_encrypted", false);
		}

		return encryptedCache;
	}

	public void setUserChangeDebugLog(boolean value) {
		putBoolean("user_change_debug_log", value);
	}

	public boolean isUserChangeDebugLog() {
		return getBoolean("user_change_debug_log", false);
	}

	public void setUserDebugEnable(boolean value) {
		putBoolean("user_debug_enable", value);
	}

	public boolean isUserDebugEnable() {
		return getBoolean("user_debug_enable", false);
	}

	public boolean isPasswordEncrypted() {
		return getBoolean("password_encrypted", false);
	}

	public void setPasswordEncrypted() {
		putBoolean("password_encrypted", true);
	}

    public boolean isExpressSetupKey() {
        return getBoolean("express_setup_key", false);
    }

    public void setExpressSetupKey(boolean value) {
        putBoolean("express_setup_key", value);
    }

	public boolean isSsoTrialUpgradeNow() {
		return getBoolean("sso_trial_upgrade_now", false);
	}

	public void setSsoTrialUpgradeNow(boolean value) {
		putBoolean("sso_trial_upgrade_now", value);
	}

	public boolean isSsoExpressSetupNow() {
		return getBoolean("sso_express_setup_now", false);
	}

	public void setSsoExpressSetupNow(boolean value) {
		putBoolean("sso_express_setup_now", value);
	}

    public void setCurrentMailboxId(long mailboxId) {
		// cachedMailboxId is static and is reset when the current user changes. -2 means not yet loaded.
		cachedMailboxId = mailboxId;
        putLong("current_mailbox_id", mailboxId);
    }

    public long getCurrentMailboxId() {
		if (cachedMailboxId != -2) {
			return cachedMailboxId;
		}
		// Reads 0 when nothing is stored, a value that isValidMailboxId rejects.
		cachedMailboxId = getLong("current_mailbox_id", 0L);
        return cachedMailboxId;
    }

    /**
     * Rejects both the -2 not-loaded marker and 0, the default when no mailbox id is stored.
     */
    public boolean isValidMailboxId(long mailboxId) {
		return mailboxId != -2 && mailboxId != 0;
	}

	public void setVmtFeatureEnabled(boolean value) {
		putBoolean("key.vmt_feature_enabled", value);
	}

	/**
	 * Keeps the cache and storage in step. A non-null plan is stored as Gson JSON and also sets
	 * the calling code. Null clears the JSON but leaves the stored calling code.
	 */
	public void setDialingPlan(CountryRecord value) {
		dialingPlan = value;
		if (value == null) {
			putString("current_dialing_plan", null);
		}
		else {
			putString("current_dialing_plan", new Gson().toJson(value, new TypeToken<CountryRecord>(){}.getType()));
			setCallingCode(value.getCallingCode());
		}
	}

	public CountryRecord getDialingPlan() {
		CountryRecord value = null;
		if (dialingPlan != null) {
			value = dialingPlan;
		} else {
			String json = getString("current_dialing_plan", null);
			// Empty or missing JSON leaves the cache null, so every call rereads storage until a
			// plan is stored.
			if (!TextUtils.isEmpty(json)) {
				dialingPlan = new Gson().fromJson(json, new TypeToken<CountryRecord>(){}.getType());
				value = dialingPlan;
			}
		}
		return value;
	}

	public String getCallingCode() {
		String value = null;
		// The do/while(false) acts as a block that break can leave as soon as the cached value is
		// found.
		do {
            if (callingCodeCache != null) {
                value = callingCodeCache;
                break;
            }
            value = getString("current_calling_code", null);
            // compatibility
            if (TextUtils.isEmpty(value)) {
				// Example: no code is stored and the dialing plan's calling code is "44", so "44"
				// is returned and persisted. With no plan, "" is stored and cached, and this
				// instance does not derive it again.
				CountryRecord dp = getDialingPlan();
				value = (dp != null) ? dp.getCallingCode() : "";
				setCallingCode(value);
			}
            callingCodeCache = value;
        } while(false);
		return value;
	}

	/**
	 * Writes cache and storage together, so getCallingCode never returns a cached value that
	 * differs from storage.
	 */
	private void setCallingCode(String callingCode) {
        callingCodeCache = callingCode;
		putString("current_calling_code", callingCode);
	}

	private void setRegionAreaCode(String areaCode) {
		putString("current_region_area_code", areaCode);
	}

	public void setHomeCountry(CountryRecord countryRecord) {
		if (countryRecord == null) {
			putString("home_country_object", null);
		} else {
			String v = new Gson().toJson(countryRecord, new TypeToken<CountryRecord>(){}.getType());
			putString("home_country_object", v);
		}
	}

	/**
	 * Decodes the stored JSON on every call with no cache kept. Returns null when nothing is
	 * stored.
	 */
	public CountryRecord getHomeCountry() {
		String json = getString("home_country_object", null);
		return !TextUtils.isEmpty(json) ? new Gson().fromJson(json, new TypeToken<CountryRecord>(){}.getType()) : null;
	}

	// Stores area code for user and for his current dialing plan
	public void setDialingPlanAreaCode(CountryRecord dialingPlan, String areaCode) {
		// A null area code is stored as empty text. The plan is checked before anything is
		// written.
		if (areaCode == null) {
			areaCode = "";
		}
		if (dialingPlan == null) {
			throw new IllegalArgumentException("Dialing plan can't be null");
		}
		// The key includes the plan's ISO code, so each country keeps its own area code.
		putString("current_dialing_plan_area_code_" + dialingPlan.getIsoCode(), areaCode);
		// For backward compatibility
		setRegionAreaCode(areaCode);
	}

	// Returns stored area code for provided dialing plan
	public String getDialingPlanAreaCode(CountryRecord dialingPlan) {
		// dialingPlan must be non-null. A missing key reads as empty text.
		return getString("current_dialing_plan_area_code_" + dialingPlan.getIsoCode(), "");
	}

	// Resolves actual area code for provided dialing plan
	public String resolveAreaCode(CountryRecord dialingPlan) {
		if (dialingPlan == null) {
			throw new IllegalArgumentException("Dialing plan can't be null");
		}

		String areaCode = this.getDialingPlanAreaCode(dialingPlan);
		if (TextUtils.isEmpty(areaCode)) {
            // With calling code "1" and no stored area code, IboUtils derives the area code from
            // the app context. Any other plan with no stored code returns empty text.
            if ("1".equals(dialingPlan.getCallingCode())) {
                // U.S. & Canada dialing plan don't have area code, however,
                // user can choose area code for these two country.
                areaCode = IboUtils.resolveAreaCode(IxleVanApp.getAppContext());
                Logger3.verbose(logTag, "Due to current US/CA dialing plan's area code is empty, " +
                        "hence, use device number & login number to get area code " + areaCode);
            }
        } else if (!DialingPlanFragment.countriesWithAreaCode.contains(dialingPlan.getIsoCode())
				&& !TextUtils.isEmpty(areaCode)) {
			// Reached for a country outside countriesWithAreaCode that has a stored code. If at
			// most one plan is allowed, the plan cannot be changed, so the stored code is cleared;
			// a null list keeps it. Example: stored "20" and one allowed plan gives "".
			List<CountryRecord> dialingPlans = DialingPlansStore.getDialingPlans(); // dialingPlans - are allowed to call (dynamic list)

			if ((dialingPlans != null) && (dialingPlans.size() <= 1)) { // if only one is available, that letting us assume, that no way to change it - reset it without asking
				this.setDialingPlanAreaCode(dialingPlan, "");
				areaCode = "";
			}
		}

		return areaCode;
	}

	public boolean isVmtFeatureEnabled() {
		return getBoolean("key.vmt_feature_enabled", false);
	}

	public boolean isAcceptQueueCalls() {
		return getBoolean("is_accept_queue_calls_on", false);
	}

	public void setAcceptQueueCalls(boolean on) {
		putBoolean("is_accept_queue_calls_on", on);
	}

	public int getHomeCountryId() {
		return getInt("home_country_id", -1);
	}

	public void setHomeCountryId(int homeCountry) {
		putInt("home_country_id", homeCountry);
	}

	public String getManualLoginInCurrentUpVersion() {
		return getString("ManualLoginInCurrentUpVersion", "");
	}

	public void setManualLoginInCurrentUpVersion(String manualLoginInCurrentUpVersion) {
		putString("ManualLoginInCurrentUpVersion", manualLoginInCurrentUpVersion);
	}


	public void setContactsTab(ContactsTabFragment.ContactsTabType contactsTabType) {
		// Writes only when the tab differs from the cached one. The tab must be non-null, since
		// its name() is what gets stored.
		if (contactsTabType != contactsTabCache) {
			contactsTabCache = contactsTabType;
			putString("ContactsCurrentTab", contactsTabType.name());
		}
	}

	public void setFavoriteOrderChanged(boolean orderChanged) {
		putBoolean("current_favorite_order_changed", orderChanged);
	}

	public boolean isFavoriteOrderChanged() {
		return getBoolean("current_favorite_order_changed", false);
	}

	public void setFavoriteETag(String favoriteETag) {
		putString("current_favorite_e_tag", favoriteETag);
	}

	public String getFavoriteETag() {
		return getString("current_favorite_e_tag", "");
	}

	public void setNeedCloudFavoriteMigration(boolean needCloudFavoriteMigration) {
		putBoolean("need_cloud_favorite_migration", needCloudFavoriteMigration);
	}

	public boolean isNeedCloudFavoriteMigration() {
		return getBoolean("need_cloud_favorite_migration", false);
	}

	public void setUnreadCallLog(int unreadCallLog) {
		putInt("unread_call_log", unreadCallLog);
	}

	public int getUnreadCallLog() {
		return getInt("unread_call_log", 0);
	}

	public ContactsTabFragment.ContactsTabType getContactsTab() {
		ContactsTabFragment.ContactsTabType type = null;
		if (contactsTabCache != null) {
			type = contactsTabCache;
		} else {
			String typeName = getString("ContactsCurrentTab", "");
			// Empty means nothing is stored yet, so the value is migrated from the older contacts
			// list preferences. There, isCompany true maps to COMPANY, false maps to DEVICE, and a
			// missing key maps to ALL.
			if (TextUtils.isEmpty(typeName)) {
				// first time, migrate code
				SharedPreferences pref =
						getContext().getSharedPreferences("com.ixlevan.android.contacts.list", Context.MODE_PRIVATE);
				if (pref.contains("isCompany")) {
					boolean isCompany = pref.getBoolean("isCompany", true);
					if (isCompany) {
						setContactsTab(ContactsTabFragment.ContactsTabType.COMPANY);
					} else {
						setContactsTab(ContactsTabFragment.ContactsTabType.DEVICE);
					}
				} else {
					setContactsTab(ContactsTabFragment.ContactsTabType.ALL);
				}
				// setContactsTab has just filled the cache, so this recursive call returns it at
				// once.
				type = getContactsTab();
			} else {
				// valueOf throws IllegalArgumentException if the stored name matches no tab.
				contactsTabCache = ContactsTabFragment.ContactsTabType.valueOf(typeName);
				type = contactsTabCache;
			}
		}
		return type;
	}

	public boolean isBusinessHoursRuleUpdated() {
		return getBoolean("is_business_hours_rule_updated", false);
	}

	public void markBusinessHoursRuleUpdated() {
		putBoolean("is_business_hours_rule_updated", true);
	}

	public boolean isSetupWizardSkipped() {
		return getBoolean("setup_wizard_skipped", false);
	}

	public void setExpressSetupCompleted(boolean value) {
		putBoolean("express_setup_completed", value);
	}

	public void setExpressSetupPending(boolean value) {
		putBoolean("express_setup_pending", value);
	}

	public void setSetupPending(boolean value) {
		putBoolean("setup_pending", value);
	}

	/** The app version whose data migration this mailbox has finished. */
	public void setMigrationVersion(String version) {
		putString("migration_version", version);
	}

	public String getMigrationVersion() {
		return getString("migration_version", "");
	}

	public void setDatabaseReady(boolean value) {
		putBoolean("database_ready", value);
	}

	public void setActionReason(long reason) {
		putLong("action_reason", reason);
	}
}
