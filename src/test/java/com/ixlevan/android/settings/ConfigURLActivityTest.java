package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalRestServer;
import localserver.LocalServerSetting;

/** The developer screen's Save stores the typed REST URL as the app's setting; an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
public class ConfigURLActivityTest {
    @Test
    public void saveStoresTheRestUrlAndRefusesAnEmptyOne() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        LocalServerSetting.pointAppAt(context, server.getUrl());
        String newUrl = server.getUrl().replace("127.0.0.1", "localhost");

        ConfigURLActivity activity = Robolectric.buildActivity(ConfigURLActivity.class).setup().get();
        EditText rest = (EditText) activity.findViewById(R.id.config_screen_url_rest).findViewById(R.id.edit);
        assertEquals(server.getUrl(), rest.getText().toString());

        rest.setText("  ");
        activity.findViewById(R.id.config_screen_url_save_button).performClick();
        assertEquals("Invalid REST URL", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        rest.setText(newUrl);
        activity.findViewById(R.id.config_screen_url_save_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(newUrl, EnvConfig.getRestUrl(context));
        assertEquals(newUrl, context.getSharedPreferences("com.ixlevan.android.env_config", Context.MODE_MULTI_PROCESS)
                .getString("env_rest_url", null));
        server.stop();
    }
}
