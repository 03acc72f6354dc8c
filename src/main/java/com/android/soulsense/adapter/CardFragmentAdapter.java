/*
 * Feeds a caller-built list of fragments to a ViewPager, with page position equal to list index,
 * so the list's size and order define the pages.
 */
package com.android.soulsense.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.android.soulsense.base.BaseFragment;

import java.util.List;

public class CardFragmentAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> fragments;

    public CardFragmentAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // No fragment is created here; the instance at this index is handed back as it is.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
