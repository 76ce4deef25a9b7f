/*
 * Sets up a ViewPager of three admin pages, for users, stations and trackers, paired with action
 * bar tabs built from TITLES. Tabs and pages select each other in the same way as on the main
 * screen. The trackers page is kept in a field when the adapter creates it, so camera permission
 * results delivered to the activity can be forwarded to it. The home item finishes the activity.
 */
package com.quavarel.companion.admin;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.quavarel.companion.R;

/**
 * The admin dashboard: access requests and members, stations and trackers, one page each under
 * action bar tabs.
 */
public class AdminDashboard extends FragmentActivity implements ActionBar.TabListener {

	private static final String[] TITLES = {"Users", "Stations", "Trackers"};

	ViewPager mViewPager;
	AdminTrackers trackers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the main screen's layout only for its pager.
		setContentView(R.layout.activity_main);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// getItem's positions follow the order of TITLES, and any position from 2 up builds the
		// trackers page.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int i) {
				switch (i) {
				case 0:
					return new AdminUsers();
				case 1:
					return new AdminStations();
				default:
					// Records the trackers page as it is created; the field stays null until the
					// pager first builds position 2.
					return trackers = new AdminTrackers();
				}
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		// Adds one tab per title, in order, so a tab's position equals its page index.
		for (String title : TITLES)
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
	}

	/** The scanner asks for the camera through the activity; its answer goes to the trackers page. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results are forwarded only once the trackers page has been created.
		if (trackers != null)
			trackers.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes the dashboard.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
}
