/*
 * Requests the business-hours rule update once and records in UserSettings that it has been done.
 * updateIfNeeded checks that stored flag and, when it is unset, gets the shared service from
 * ServiceFactory and calls startUpdate. A static updating flag, read and written under the class
 * lock, stops a second request from starting while one is in progress. This object is the
 * request's listener: onSuccess and some failures mark the rule as updated, and onComplete clears
 * the updating flag.
 */
package com.ixlevan.android.service.account;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.request.RcRestRequest;

public class BusinessHoursRuleService extends BaseRestService implements RcRestRequest.OnRequestListener {

    /**
     * Shared by all instances; it is set in startUpdate and cleared only in onComplete, so if
     * onComplete is never called, every later startUpdate is skipped.
     */
    private static volatile boolean updating = false;

    /**
     * Server error code that onFail treats like a success, so later updateIfNeeded calls do not
     * send the request again.
     */
    private final String ruleErrorCode = "AWR-190";


	public BusinessHoursRuleService(RestRequestFactory requestFactory) {
		super(requestFactory);
	}

    public static void updateIfNeeded() {
        if (!UserSettings.getInstance().isBusinessHoursRuleUpdated()) {
            // The cast relies on ServiceFactory returning a BusinessHoursRuleService for this
            // class name.
            BusinessHoursRuleService service = (BusinessHoursRuleService) ServiceFactory.getInstance().getService(BusinessHoursRuleService.class.getName());
            service.startUpdate();
        } else {
            Logger3.info("[RC]BusinessHoursRuleService", "skip update");
        }
    }

    public void startUpdate() {
        Logger3.info("[RC]BusinessHoursRuleService", "start update business hours");

        // The flag is tested and set under one lock, so two concurrent callers cannot both send a
        // request.
        synchronized (BusinessHoursRuleService.class) {
            if (updating) {
                Logger3.info("[RC]BusinessHoursRuleService", "is updating, skip");
            } else {
                updating = true;

                requestRules();
            }
        }
    }

	private void requestRules() {
        RcRestRequest request = requestFactory.createUpdateBusinessHoursRuleRequest();
		request.registerOnRequestListener(this);
		request.executeRequest(IxleVanApp.getAppContext());
	}

    @Override
    public void onSuccess(RcRestRequest request, Object response) {
        markUpdated();
        Logger3.info("[RC]BusinessHoursRuleService", "succeed update business hours");
    }

    @Override
    public void onFail(RcRestRequest request, int httpErrorCode) {
        // A rule error or a bad request also counts as updated
        if (null != request && ( (null != request.getErrorResponse() && ruleErrorCode.equals(request.getErrorResponse().errorCode)) || 400 == request.getHttpCode() ) ) {
            // Marking on these failures stops updateIfNeeded from sending again; other failures
            // leave the flag unset so that a later call retries.
            markUpdated();
        }
    }

    @Override
    public synchronized void onComplete(RcRestRequest request) {
        // The method already locks the instance, but startUpdate locks the class, so the flag must
        // be cleared under the class lock to pair with it.
        synchronized (BusinessHoursRuleService.class) {
            updating = false;
        }
    }

    private void markUpdated() {
        UserSettings.getInstance().markBusinessHoursRuleUpdated();
    }

}
