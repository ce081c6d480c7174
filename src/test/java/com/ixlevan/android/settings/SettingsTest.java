package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.ibo.DialingPlanActivity;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.permission.PermissionInfoService;
import com.ixlevan.android.service.updateextension.AppServiceStarter;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.ixlevan.android.utils.UserInfoUtils;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import localserver.LocalAccount;
import localserver.LocalRestServer;
import localserver.LocalServerSetting;

/** Settings after sign-in: the caller id is picked from the account's numbers; the dialing plan row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void callerIdIsChosenFromTheAccountsNumbersAndDialingPlanOpens() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        LocalAccount account = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        LocalServerSetting.pointAppAt(context, server.getUrl());
        RestSession.destroyAll(true);
        final RestSession session = RestSession.createSession(Long.MIN_VALUE);
        session.authorize(account.phone, account.extension, account.password, false);
        waitFor(() -> session.getState() == RestSessionState.AUTHORIZED);
        // what sign-in fetches: permissions, extension info (service features), phone numbers
        ((PermissionInfoService) ServiceFactory.getInstance().getService(PermissionInfoService.class.getName())).refresh();
        ((AppServiceStarter) ServiceFactory.getInstance().getService(AppServiceStarter.class.getName())).start();
        AccountPhoneNumbers.refreshPhoneNumbers(context);
        waitFor(() -> {
            try (Cursor c = RcmProviderHelper.queryCallerIdNumbers(context)) {
                return c.getCount() == 1 && RcmProviderHelper.hasPermission(context, "EditCallerIDSettings")
                        && UserInfoUtils.isLocalFeatureEnabled(context);
            }
        });

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.settings_caller_ids).performClick();
        ListView numbers = (ListView) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.listview);
        assertEquals(2, numbers.getCount()); // the direct number and "blocked"
        numbers.performItemClick(null, 0, 0);
        assertEquals(account.phone, RcmProviderHelper.getCallerId(context));
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = (TextView) settings.findViewById(R.id.settings_caller_ids).findViewById(R.id.label);
        assertTrue(label.getText().toString(), label.getText().toString().contains("650"));

        settings.findViewById(R.id.settings_dialing_plan).performClick();
        assertEquals(DialingPlanActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        server.stop();
    }
}
