/*
 * Inflates the whats_new_empty_fragment layout and keeps no state; WhatsNewPagerAdapter uses it
 * for the one extra page after the last screen.
 */
package com.ixlevan.android.whatsnew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevan.android.R;

public class WhatsNewEmptyFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.whats_new_empty_fragment, container, false);
    }
}
