/*
 * Backs a view pager with fragments and their titles, kept in two parallel lists. addFragment
 * appends to both, so position i returns the i-th fragment and title, and the page count is the
 * fragment list's size.
 */
package com.calnera.callblocker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<String> titles = new ArrayList<String>();
    
	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	/**
	 * Appending to both lists together keeps their indices aligned for getItem and getPageTitle.
	 */
	public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
	@Override
	public int getCount() {
		return fragments.size();
	}
	@Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
