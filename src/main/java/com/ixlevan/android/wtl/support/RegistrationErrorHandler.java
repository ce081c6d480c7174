/*
 * Reacts to a registration error by clearing stored data according to its error code. That can
 * mean clearing SIP credentials and settings and the registration instance id, and possibly
 * re-authorizing. handleError first resets the handled and reAuthorizing flags and then dispatches
 * on the code. Callers read those flags afterwards to learn what was done. Engine disposal is
 * posted to the main thread, and re-authorization failures end in a restart or logout.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.encryption.EncryptedValueStore;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.utils.AccountManagment;

public class RegistrationErrorHandler {
    /**
     * Bound to the main looper so engine disposal runs on the main thread whatever thread reports
     * the error.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean handled;
	private boolean reAuthorizing;
    private Context context;

	public RegistrationErrorHandler(Context context) {
        this.context = context;
    }

    public void handleError(RestErrorResponse error) {
        // Clears both flags so they reflect only this error.
        reset();

        // A non-empty errors list takes precedence, and only its first entry's code is used.
        String errorCode = error.errors == null || error.errors.size() == 0 ? error.errorCode : error.errors.get(0).errorCode;
        Logger3.info("[RC]HttpRegErrorHandler", "processError() errorCode: " + errorCode);
        // Codes in the first group clear SIP data and the instance id, then re-authorize. The
        // second code clears both without re-authorizing. SPR-112 clears only SIP data and leaves
        // handled false. The last group and any unlisted code change nothing.
        if ("SPR-101".equalsIgnoreCase(errorCode)
                || "SPR-102".equalsIgnoreCase(errorCode)
                || "SPR-114".equalsIgnoreCase(errorCode)
                || "SPR-118".equalsIgnoreCase(errorCode)
         ) {
            removeLocalSipInfo();
            removeInstanceId();
            reAuthorize();
            // Set after reAuthorize, so handled ends true even when a failed or SSO
            // re-authorization called reset.
            setHandled(true);
        } else if ("SPR-103".equalsIgnoreCase(errorCode)) {
            removeLocalSipInfo();
            removeInstanceId();
            setHandled(true);
        } else if ("SPR-112".equalsIgnoreCase(errorCode)) {
            removeLocalSipInfo();
        } else if ("SPR-113".equalsIgnoreCase(errorCode)
                || "SPR-116".equalsIgnoreCase(errorCode)
                || "SPR-117".equalsIgnoreCase(errorCode)
                || "SPR-119".equalsIgnoreCase(errorCode)
                || "SPR-120".equalsIgnoreCase(errorCode)
                || "SPR-121".equalsIgnoreCase(errorCode)
                || "SPR-122".equalsIgnoreCase(errorCode)
                || "SPR-123".equalsIgnoreCase(errorCode)
                || "SPR-124".equalsIgnoreCase(errorCode)
                 ) {
            // no local action for these codes
        }
    }

	public boolean isHandled() {
		return handled;
	}

	private void setHandled(boolean handled) {
		this.handled = handled;
	}

	public boolean isReAuthorizing() {
		return reAuthorizing;
	}

	private void setReAuthorizing(boolean reAuthorizing) {
		this.reAuthorizing = reAuthorizing;
	}

	public void reset() {
		handled = false;
		reAuthorizing = false;
	}

    private void removeLocalSipInfo() {
        Logger3.info("[RC]HttpRegErrorHandler", "removeLocalSipInfo()");

        // Turns off the VoIP flag and blanks the stored SIP provider, password, proxy and TLS
        // certificate, and sets the certificate version to 0; the account is then removed.
        RcmProviderHelper.setVoipEnabledSipFlagHttpReg(context, false);
        RcmProviderHelper.setSipProvider(context, "");
        RcmProviderHelper.saveSipPassword(context, "");
        RcmProviderHelper.setSipOutboundProxy(context, "");
        RcmProviderHelper.setSipProvider(context, "");
        RcmProviderHelper.setSipTlsCert(context, "");
        RcmProviderHelper.setSipTlsCertVersion(context, 0);

        AccountManagment.removeAccount(context);

        // Posted, not run inline, so from the main thread disposal happens after handleError
        // returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (WtlInstance.isInitialized()) {
                    WtlInstance.dispose();
                }
            }
        });
    }

    private void removeInstanceId() {
        Logger3.info("[RC]HttpRegErrorHandler", "removeInstanceId()");

        RcmProviderHelper.saveHttpRegInstanceId(context, "");
    }

    /**
     * reAuthorizing stays true only when password authorization succeeds or no session was
     * created. The SSO path and a failed authorization both call reset, which clears it.
     */
    private void reAuthorize() {
        Logger3.info("[RC]HttpRegErrorHandler", "reAuthorize()");
        setReAuthorizing(true);

        // authorize with a stored account
        long currentMailboxId = UserSettings.getInstance().getCurrentMailboxId();
        RestSession session = RestSession.createSession(currentMailboxId);
        AccountResetter.reset();

        // SSO logins restart the application with the stored login number and extension instead of
        // authorizing here.
        if (GeneralSettings.getInstance().isSsoLogin()) {
            Logger3.info("[RC]HttpRegErrorHandler", "reAuthorize(): isSSOLogin");
            reset();
            IxleVanApp.restartApplication(
                    RcmProviderHelper.getLoginNumber(context),
                    RcmProviderHelper.getLoginExt(context),
                    "",
                    false, true, true, context);
        } else {
            Logger3.info("[RC]HttpRegErrorHandler", "reAuthorize(): session.authorize");
            // Authorizes with the stored login number, extension and encrypted stored value; a
            // false result logs out.
            if (session != null && !session.authorize(
                    RcmProviderHelper.getLoginNumber(context),
                    RcmProviderHelper.getLoginExt(context),
                    new EncryptedValueStore(context).getValue(),
                    true)) {
                Logger3.error("[RC]HttpRegErrorHandler", "reAuthorize(): authorization failed for mailboxId:" + currentMailboxId);
                reset();
                IxleVanApp.logout(true, context);
            }
        }
    }

}
