package com.appdynamics.eumagent.runtime;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.widget.DocumentsFilterBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The documents bar and its segments wire their buttons through the agent's g.a: a tap must reach the bar. */
@RunWith(RobolectricTestRunner.class)
public class AgentListenerTest {
    @Test
    public void buttonWiredThroughTheAgentAnswersAClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DocumentsFilterBar bar = new DocumentsFilterBar(activity, Robolectric.buildAttributeSet().build());
        final StringBuilder selected = new StringBuilder();
        bar.setDocumentsCallback(new DocumentsFilterBar.DocumentsFilterCallback() {
            public void onDocumentsSelected() { selected.append("documents "); }
            public void onDraftsSelected() { selected.append("drafts "); }
            public void onOutboxSelected() { selected.append("outbox "); }
        });

        // a tap lands on a segment's toggle, wired to the segment, which is wired to the bar
        bar.findViewById(R.id.btn_middle).findViewById(R.id.mbc_button).performClick();
        bar.findViewById(R.id.btn_right).findViewById(R.id.mbc_button).performClick();

        assertEquals("drafts outbox ", selected.toString());
    }
}
