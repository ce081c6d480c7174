/*
 * Opens a chooser for the user's presence status or DND mode, shows an offline alert when no
 * network is available, and does nothing when logged out. DndDialog reads the current DND code and
 * own presence, picks one row of statusOptions as the list of choices, and renders those choices
 * as radio rows. A click either sets presence together with a matching DND code, or changes the
 * DND code alone; the result goes through PresenceAPI and the dialog is dismissed. Each dialog
 * instance handles a single click, after which its references are cleared.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DndManager;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PresenceHelper;
import com.ixlevan.android.utils.PresenceHelper.PresenceState;
import com.ixlevan.android.utils.UserInfoUtils;

public class DndSettingsHelper
{
    public static void showStatusDialog(Context context)
    {
        if (IxleVanApp.isLoggedOut())
        {
            return;
        }

        // The broadcast is sent before the network check, so it goes out whether the chooser or
        // the offline alert appears.
        Intent intent = new Intent(
                "com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
        IxleVanApp.getAppContext().sendBroadcast(intent);
        if (NetworkUtils.isNetworkAvailable())
        {
            DndDialog.showDndChooser(context);
        } else
        {
            showOfflineAlert(context);
        }
    }

    private static void showOfflineAlert(Context context)
    {
        AppAlertDialog
                .createKeyBlockingBuilder(context)
                .setTitle(R.string.error_code_alert_title)
                .setMessage(R.string.offline_mode_alerttext_dnd)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener()
                        {
                            // OK only closes the alert.
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which)
                            {
                            }
                        }).create().show();
    }

    /**
     * Builds and handles one status dialog; presetIndex selects which row of statusOptions
     * supplies both the labels and the codes returned on click, so list position i maps to
     * statusOptions[presetIndex][i].
     */
    private static final class DndDialog implements
            AdapterView.OnItemClickListener
    {
        // Row 0 holds presence states, the other rows hold DND modes.
        private static final int[][] statusOptions = {
                {
                        PresenceState.AVAILABLE.ordinal(),
                        PresenceState.BUSY.ordinal(),
                        PresenceState.DONOTDISTURB.ordinal(),
                        PresenceState.OFFLINE.ordinal()
                },
                {
                        1,
                        3
                },
                {
                        1,
                        2,
                        3,
                        4
                },
                {
                        1,
                        3
                }
        };

        private Context context;
        /**
         * Set once in the constructor by computeDndMode; 0 means presence choices, 1 to 3 mean
         * rows of DND codes.
         */
        private int presetIndex;
        /**
         * Null when no own presence could be loaded, in which case no presence row is checked and
         * any presence click counts as a change.
         */
        private PresenceState currentStatus;
        /**
         * DND code from DndManager; getDndLabel maps 1, 2, 3 and 4 to dnd_take_all_calls,
         * dnd_not_accept_department_calls, my_profile_dnd_do_not_disturb and
         * dnd_accept_only_department_calls.
         */
        private int currentDnd;
        private DndAdapter adapter;
        private AlertDialog dialog;

        private static void showDndChooser(Context context)
        {
            DndDialog dndDialog = new DndDialog(context);
            dndDialog.show();
        }

        private DndDialog(Context context)
        {
            this.context = context;
            this.currentDnd = DndManager.getInstance()
                    .getExtendedDndStatus(context);

            // Both the DND code and presence are loaded before the adapter, whose labels depend on
            // presetIndex and whose checked row depends on these fields.
            loadCurrentStatus();
            this.presetIndex = this.computeDndMode(context);
            this.adapter = new DndAdapter(context);

            LayoutInflater li = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.caller_id_dialog_layout, null);
            ListView listView = (ListView) view.findViewById(R.id.listview);
            listView.setAdapter(this.adapter);
            g.a(listView, this);

            this.dialog = AppAlertDialog.createKeyBlockingBuilder(context).setView(view).setTitle(R.string.my_profile_dnd_status).create();
            this.dialog.setCanceledOnTouchOutside(true);
        }

        private void show()
        {
            this.dialog.show();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id)
        {
            // The position indexes the chosen row directly; e.g. presetIndex 2 and position 1 give
            // code 2.
            int selectedOption = statusOptions[this.presetIndex][position];
            if (this.presetIndex == 0)
            {
                // Re-selecting the current presence changes nothing and only dismisses.
                if (this.currentStatus == null
                        || selectedOption != this.currentStatus.ordinal())
                {
                    // Keep the DND mode in line with the new presence status
                    if (selectedOption == PresenceState.DONOTDISTURB.ordinal())
                    {
                        this.currentDnd = 3;
                    } else if (this.currentStatus != null
                            && this.currentStatus.ordinal() == PresenceState.DONOTDISTURB
                            .ordinal())
                    {
                        // Leaving DND presence picks a new code: computeInitialMode returns 1 only
                        // for a non-agent whose code is not 4, giving code 1; otherwise the code
                        // follows isAcceptQueueCalls, 1 when true and 2 when false.
                        int dndState = this.computeInitialMode(context);
                        if (dndState == 1)
                        {
                            this.currentDnd = 1;
                        } else
                        {
                            UserSettings userSettings = UserSettings
                                    .getInstance();
                            this.currentDnd = (userSettings.isAcceptQueueCalls()) ? 1
                                    : 2;
                        }
                    }
                    // The code is saved even when neither branch above changed it; e.g. switching
                    // from available to busy re-saves the existing code.
                    DndManager.getInstance().saveExtendedDndStatusInt(context,
                            this.currentDnd);

                    // Presence values are indexed by ordinal, matching how row 0 of statusOptions
                    // was built.
                    PresenceAPI.updateUserStatus(context,
                            PresenceState.values()[selectedOption].toString(),
                            DndManager.statusToString(this.currentDnd));
                }
            } else
            {
                if (selectedOption != this.currentDnd)
                {
                    // Row 3 offers only codes 1 and 3, and choosing 1 there becomes 1 or 2
                    // depending on isAcceptQueueCalls; the adapter mirrors this by checking code 1
                    // when the current code is 2.
                    if (this.presetIndex == 3
                            && selectedOption == 1)
                    {
                        this.currentDnd = UserSettings.getInstance()
                                .isAcceptQueueCalls() ? 1
                                : 2;
                    } else
                    {
                        this.currentDnd = selectedOption;
                    }
                    // An empty string is passed for presence here, unlike the presence branch,
                    // which sends the chosen state.
                    PresenceAPI.updateUserStatus(context, "",
                            DndManager.statusToString(this.currentDnd));
                    recordDndStatus(this.currentDnd);
                }
            }

            // Dismissal and clearing the fields follow every click, changed or not; the instance
            // is not used again afterwards.
            this.dialog.dismiss();
            context = null;
            this.dialog = null;
            this.adapter = null;
        }

        /**
         * Maps the DND code to an analytics parameter; codes other than 1, 2 and 3 fall to the
         * default.
         */
        private void recordDndStatus(int dndMode)
        {
            String param = "";
            switch (dndMode)
            {
                case 1:
                    param = "Take All Calls";
                    break;

                case 3:
                    param = "Do Not Take Any Calls";
                    break;

                case 2:
                    param = "Do Not Take Department Calls";
                    break;

                case 4:
                default:
                    param = "Param";
                    break;
            }

            FlurryEvents.logEventWithNamedParam("Set DND", "DND Settings",
                    param);
        }

        /**
         * Codes outside 1 to 4 give an empty label.
         */
        private String getDndLabel(Context context, int statusCode)
        {
            String label = "";
            switch (statusCode)
            {
                case 1:
                    label = context.getString(R.string.dnd_take_all_calls);
                    break;

                case 3:
                    label = context
                            .getString(R.string.my_profile_dnd_do_not_disturb);
                    break;

                case 2:
                    label = context
                            .getString(R.string.dnd_not_accept_department_calls);
                    break;

                case 4:
                    label = context
                            .getString(R.string.dnd_accept_only_department_calls);
                    break;
            }

            return label;
        }

        /**
         * Any ordinal other than available, busy or offline gets the do-not-disturb label.
         */
        private String getPresenceLabel(Context context, int statusCode)
        {
            return (statusCode == PresenceState.AVAILABLE.ordinal()) ? context
                    .getString(R.string.my_profile_dnd_available)
                    : ((statusCode == PresenceState.BUSY.ordinal()) ? context
                            .getString(R.string.my_profile_dnd_busy)
                            : ((statusCode == PresenceState.OFFLINE.ordinal()) ? context
                            .getString(R.string.my_profile_dnd_invisible)
                            : context
                            .getString(R.string.my_profile_dnd_do_not_disturb)));
        }

        /**
         * Builds one label per code in statusOptions[resetIndex]; the presetIndex field, not the
         * parameter, decides between presence and DND labels, and the constructor passes
         * presetIndex so both agree.
         */
        private String[] getOptionLabels(Context context, int resetIndex)
        {
            String[] labels = new String[statusOptions[resetIndex].length];

            for (int i = 0; i < statusOptions[resetIndex].length; i++)
            {
                labels[i] = (this.presetIndex == 0) ? getPresenceLabel(context,
                        statusOptions[resetIndex][i]) : getDndLabel(context,
                        statusOptions[resetIndex][i]);
            }

            return labels;
        }

        /**
         * Chooses the statusOptions row: code 4 gives row 2 with all four DND codes; otherwise
         * presence permission gives row 0, and without it agents get row 3 and others row 1, both
         * offering codes 1 and 3. E.g. a non-agent with presence disabled and code 2 sees row 1.
         */
        private int computeDndMode(Context context)
        {
            if (this.currentDnd == 4)
            {
                return 2;
            }

            if (RcmProviderHelper.isAgent(context))
            {
                return PermissionControl.getInstance()
                        .isPresenceEnabled(context) ? 0 : 3;
            }

            return PermissionControl.getInstance()
                    .isPresenceEnabled(context) ? 0 : 1;
        }

        /**
         * Same code-4 and agent tests as computeDndMode, ignoring the presence permission: 2 for
         * code 4, 0 for agents, 1 otherwise.
         */
        private int computeInitialMode(Context context)
        {
            if (this.currentDnd == 4)
            {
                return 2;
            }

            return (RcmProviderHelper.isAgent(context) ? 0 : 1);
        }

        /**
         * Leaves currentStatus null when no own presence is available.
         */
        private void loadCurrentStatus()
        {
            PresenceInfo presence = PresenceHelper.loadOwnPresence(context);
            if (presence != null)
            {
                this.currentStatus = PresenceHelper.getUserStatus(context,
                        presence);
            }
        }

        /**
         * Shows the labels of the chosen statusOptions row in dnd_dialog_list_item rows and checks
         * the one that matches the current presence or DND code.
         */
        private final class DndAdapter extends ArrayAdapter<String>
        {
            public DndAdapter(Context context)
            {
                super(context, R.layout.dnd_dialog_list_item, R.id.text,
                        getOptionLabels(context, presetIndex));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // ArrayAdapter handles inflation, recycling and putting the label into R.id.text.
                View view = super.getView(position, convertView, parent);

                // Copy the current DND code to row ID
                view.setId(currentDnd);

                RadioButton radio = (RadioButton) view
                        .findViewById(R.id.selector);
                boolean isSelected = false;

                // In row 0 a row is checked by presence ordinal; e.g. a current status of BUSY
                // checks the BUSY position.
                if (presetIndex == 0)
                {
                    isSelected = (currentStatus != null
                            && statusOptions[presetIndex][position] == currentStatus
                            .ordinal());
                } else
                {
                    // For row 3 a current code of 2 is treated as code 1, so the first row is
                    // checked rather than none.
                    isSelected = (statusOptions[presetIndex][position] == ((presetIndex == 3
                            && currentDnd == 2) ? 1 : currentDnd));
                }

                radio.setChecked(isSelected);

                return view;
            }
        }
    }
}
