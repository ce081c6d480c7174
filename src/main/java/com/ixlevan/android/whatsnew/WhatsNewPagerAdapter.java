/*
 * Feeds a view pager with one WhatsNewPagerFragment per entry of a typed array, plus one trailing
 * empty page. Each screen fragment gets that entry's resource id as an argument. The array is held
 * and read lazily in getItem, so it must stay unrecycled while the adapter is in use.
 */
package com.ixlevan.android.whatsnew;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class WhatsNewPagerAdapter extends FragmentStatePagerAdapter
{
    private final TypedArray screenResIds;

    public WhatsNewPagerAdapter(FragmentManager fm, TypedArray screenResIds)
    {
        super(fm);

        // Rejecting empty input keeps getLastScreenIndex at 0 or above.
        if (screenResIds == null || screenResIds.length() == 0)
        {
            throw new IllegalArgumentException("screenResIds can't be NULL or empty");
        }

        this.screenResIds = screenResIds;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Positions up to the last screen index get a screen fragment; the final extra position
        // gets the empty fragment.
        return position <= getLastScreenIndex() ? createScreenFragment(position) : new WhatsNewEmptyFragment();
    }

    private Fragment createScreenFragment(int position)
    {
        Fragment result = new WhatsNewPagerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("com.ixlevan.android.intent.extra.WHATS_NEW_FRAGMENT_IMAGE_RES_ID",
                getImageResId(position));
        result.setArguments(arguments);
        return result;
    }

    @Override
    public int getCount()
    {
        // One page more than there are screens: three screens give four pages, indices 0 to 2 for
        // screens and 3 for the empty page.
        return screenResIds.length() + 1;
    }

    private int getImageResId(int position)
    {
        return screenResIds.getResourceId(position, 0);
    }

    public int getLastScreenIndex()
    {
        // Equals the array length minus one; with three screens this returns 2.
        return getCount() - 2;
    }

}
