/*
 * Holds four process-wide dialog flags as static booleans. Each is false until its setter is
 * called, and each is read and written only through a paired static getter and setter. The values
 * last for the life of the process and are shared by every caller. Access to them has no
 * synchronization.
 */
package com.lorsatec.android.activity;

public class DialogFlags {

    private static boolean resetPasswordRequired = false;
    private static boolean upgradeDialogShown = false;
    private static boolean passwordOptionShown = false;
    private static boolean upgradeOptionalShown = false;

    public static boolean getResetPasswordRequired() {
        return resetPasswordRequired;
    }

    public static void setResetPasswordRequired(boolean required) {
        resetPasswordRequired = required;
    }

    public static void setUpgradeDialogShown(boolean show) {
        upgradeDialogShown = show;
    }

    public static boolean getUpgradeOptionalShown() {
        return upgradeOptionalShown;
    }

    public static boolean getUpgradeDialogShown() {
        return upgradeDialogShown;
    }

    public static void setPasswordOptionShown(boolean show) {
        passwordOptionShown = show;
    }

    public static void setUpgradeOptionalShown(boolean show) {
        upgradeOptionalShown = show;
    }

    public static boolean getPasswordOptionShown() {
        return passwordOptionShown;
    }


}
