/*
 * Builds the main screen from a ViewPager of six section fragments paired with action bar tabs. A
 * swipe selects the matching tab, and a tab selection moves the pager. The tabs are created from
 * the adapter's titles, so tab index and page index always match. After setup, and again for each
 * new intent delivered to the running activity, showPage jumps to the Messenger page when the
 * intent's intentCode extra is 4. The options menu's account item opens AccountSettings.
 */
package com.quavarel.companion;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;

import com.quavarel.companion.main.FragmentHome;
import com.quavarel.companion.main.FragmentMessenger;
import com.quavarel.companion.main.FragmentPerson;
import com.quavarel.companion.main.FragmentSettings;
import com.quavarel.companion.main.FragmentSmartTag;
import com.quavarel.companion.main.FragmentTrackerInventory;

/**
 * The main screen: one page a section under action bar tabs. intentCode 4 shows the messenger.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * showPage finds the Messenger page by looking this title up in titles. getItem, however,
	 * picks fragments by fixed position, so this title must stay at index 4 of the array.
	 */
	private static final String MESSENGER_PAGE = "Messenger";

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab bar in step when the user swipes; onTabSelected does the reverse.
				actionBar.setSelectedNavigationItem(position);
			}
		});
		// Adds one tab per page, in page order, so onTabSelected can pass tab.getPosition()
		// straight to setCurrentItem.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
		// Runs after the adapter is attached, so setCurrentItem has pages to move to.
		showPage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent() calls see this one rather than the
		// launch intent.
		setIntent(intent);
		showPage(intent);
	}

	private void showPage(Intent intent) {
		// A missing extra reads as 0, so only an explicit 4 switches pages. For example,
		// intentCode 4 gives indexOf("Messenger") = 4, which selects page 4, FragmentMessenger.
		if (intent.getIntExtra("intentCode", 0) == 4)
			mViewPager.setCurrentItem(Arrays.asList(mSectionsPagerAdapter.titles).indexOf(MESSENGER_PAGE));
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		private final String[] titles = {"Home", "Trackers", "Person", "Smart Tag", MESSENGER_PAGE, "Settings"};

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// The cases must follow the order of titles, because each title is shown over the
			// fragment built at the same position.
			switch (i) {
			case 0:
				return new FragmentHome();
			case 1:
				return new FragmentTrackerInventory();
			case 2:
				return new FragmentPerson();
			case 3:
				return new FragmentSmartTag();
			case 4:
				return new FragmentMessenger();
			case 5:
				return new FragmentSettings();
			}
			// Never reached for positions below getCount(), which is 6.
			return null;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This is the only item handled here; other items go to the superclass.
		if (item.getItemId() == R.id.action_account) {
			startActivity(new Intent(MainActivity.this, AccountSettings.class));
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
