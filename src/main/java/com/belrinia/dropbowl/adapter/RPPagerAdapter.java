package com.belrinia.dropbowl.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of tab fragments with their titles. Pages follow the order of addFragment. The fragments
 * are kept (only their views are released when off screen), because the hosts call into them.
 */
public class RPPagerAdapter extends FragmentPagerAdapter {

	private final int numOfTabs;
	private final List<Fragment> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();

	public RPPagerAdapter(FragmentManager fm, int numOfTabs) {
		super(fm);
		this.numOfTabs = numOfTabs;
	}

	public void addFragment(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return numOfTabs;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
