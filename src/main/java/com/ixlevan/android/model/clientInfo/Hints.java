/*
 * Model extending AbstractModel that holds four HintNode values, each reached only through a plain
 * getter and setter with no checks or conversion.
 */
package com.ixlevan.android.model.clientInfo;

import com.ixlevan.android.model.AbstractModel;

public class Hints extends AbstractModel {
    /**
     * Every field stays null until its setter is called.
     */
    private HintNode appVersionUpgrade;

    private HintNode userCredentialState;

    private HintNode trialState;

    private HintNode forceUnifiedMobileApp;

    public HintNode getAppVersionUpgrade() {
        return appVersionUpgrade;
    }

    public void setAppVersionUpgrade(HintNode appVersionUpgrade) {
        this.appVersionUpgrade = appVersionUpgrade;
    }

    public HintNode getUserCredentialState() {
        return userCredentialState;
    }

    public void setUserCredentialState(HintNode userCredentialState) {
        this.userCredentialState = userCredentialState;
    }

    public HintNode getTrialState() {
        return trialState;
    }

    public void setTrialState(HintNode trialState) {
        this.trialState = trialState;
    }

    public HintNode getForceUnifiedMobileApp() {
        return forceUnifiedMobileApp;
    }

    public void setForceUnifiedMobileApp(HintNode forceUnifiedMobileApp) {
        this.forceUnifiedMobileApp = forceUnifiedMobileApp;
    }
}
