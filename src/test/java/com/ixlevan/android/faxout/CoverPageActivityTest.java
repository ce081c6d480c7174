/*
 * Robolectric tests of CoverPageActivity, opened with a cover page index and an empty note. When a
 * note is typed and the header's Done button is tapped, the screen returns RESULT_FIRST_USER with
 * the same index and the note's first letter capitalised. A note one character over
 * CoverPageLoader.NOTE_MAX_LENGTH leaves the screen open.
 */
package com.ixlevan.android.faxout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** The cover page and note of a fax, as the compose screens open and read them. */
@RunWith(RobolectricTestRunner.class)
public class CoverPageActivityTest {
    /**
     * The extra keys that CoverPageActivity is opened with and returns its result under.
     */
    private static final String INDEX = "com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX";
    private static final String NOTE = "com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE";
    private final Context context = RuntimeEnvironment.getApplication();

    private CoverPageActivity open(int index) {
        // setup() creates, starts and resumes the activity, with the given index and an empty
        // note.
        Intent intent = new Intent(context, CoverPageActivity.class).putExtra(INDEX, index).putExtra(NOTE, "");
        return Robolectric.buildActivity(CoverPageActivity.class, intent).setup().get();
    }

    @Test
    public void theNoteIsCapitalizedAndReturnedWithThePage() {
        CoverPageActivity screen = open(1);
        ((EditText) screen.findViewById(R.id.edittext_note)).setText("please call me");
        TextView done = (TextView) screen.findViewById(R.id.header).findViewById(R.id.btnTopRight);
        assertEquals(context.getString(R.string.dialing_plan_header_done), done.getText().toString());
        LoginScreenTest.tap(done);

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_FIRST_USER, shadow.getResultCode());
        // The default of -1 makes a missing index fail the check.
        assertEquals(1, shadow.getResultIntent().getIntExtra(INDEX, -1));
        // "please call me" comes back as "Please call me".
        assertEquals("Please call me", shadow.getResultIntent().getStringExtra(NOTE));
    }

    @Test
    public void aNoteOverTheLimitIsNotReturned() {
        CoverPageActivity screen = open(1);
        // NOTE_MAX_LENGTH + 1 copies of 'A' makes a note exactly one character over the limit.
        char[] note = new char[CoverPageLoader.NOTE_MAX_LENGTH + 1];
        java.util.Arrays.fill(note, 'A');
        ((EditText) screen.findViewById(R.id.edittext_note)).setText(new String(note));
        LoginScreenTest.tap(screen.findViewById(R.id.header).findViewById(R.id.btnTopRight));
        // The activity not finishing shows that no result was returned for the long note.
        assertFalse(screen.isFinishing());
    }
}
