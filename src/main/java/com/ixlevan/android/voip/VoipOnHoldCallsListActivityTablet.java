package com.ixlevan.android.voip;

/**
 * The on-hold call list on tablets, shown as a dialog over the call screen (see the manifest).
 */
public class VoipOnHoldCallsListActivityTablet extends VoipOnHoldCallsListActivity {
}
