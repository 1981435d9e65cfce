/*
 * Serves a caller-supplied list of fragments to a pager by position, with the page count equal to
 * the list size. The list is held by reference, not copied.
 */
package com.calbelix.mobileiq.app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ProfessionalTestViewPaperAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    public ProfessionalTestViewPaperAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
