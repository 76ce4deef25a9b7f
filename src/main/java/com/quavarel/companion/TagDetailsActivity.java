/*
 * Shows a tracked item's details as swipeable tabs, keeping the action bar's tabs and a custom
 * ViewPager in step: choosing a tab moves the pager, and swiping a page selects its tab. The set
 * of tabs depends on a subscription code read from the launching intent. Seven pages are always
 * present, and three feature pages (Environmental, Motion, Location) appear only when
 * ParseUtils.isSubscribed accepts their key. The adapter's getItem, getCount, getPageTitle,
 * getView and getIcon each walk the same ordered list, so they must keep the same order and count.
 * The selected tab position is saved through SharedPrefUtil, and the back and home handlers read
 * it to choose between closing and returning to the first tab.
 */
package com.quavarel.companion;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quavarel.companion.main.FragmentAlerts;
import com.quavarel.companion.main.FragmentLocation;

import java.util.Locale;

/**
 * Tag details activity with one tab per section.
 */
public class TagDetailsActivity extends FragmentActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		ActionBar.TabListener {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	SectionsPagerAdapter mSectionsPagerAdapter;
	CustomViewPager mViewPager;

	/**
	 * Subscription code from the EXTRAS_SUBCODE intent extra, or 0 when the extra is absent; every
	 * adapter method tests it to decide which optional pages exist.
	 */
	int subCode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_details);
		
		// This is read before the adapter is built because getCount and getView depend on it.
		this.subCode = getIntent().getIntExtra("EXTRAS_SUBCODE", 0);
		
		final ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		// Set up the ViewPager with the sections adapter.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		// The pager view in the layout must be a CustomViewPager, or this cast throws.
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOffscreenPageLimit(0);
		// Keeps the tab bar in step with swipes; selecting the tab then calls onTabSelected, which
		// saves the new position.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
		    @Override
		    public void onPageSelected(int position) {
		        actionBar.setSelectedNavigationItem(position);
		    }
		});
		
		// Adds one tab per page, using getView as the tab's content; with only the Motion key
		// subscribed, this adds 8 tabs.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab().setCustomView(mSectionsPagerAdapter.getView(i)).setTabListener(this));
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
	}
	
	/**
	 * Maps page indexes to fragments, using a running counter that skips the optional pages the
	 * subscription does not include.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * count holds the index of the next page in order. For example, if only the Location key
		 * is subscribed, index 2 gives FragmentLocation, index 3 gives TagFragNotes and index 8
		 * gives TagFragReports. An index past the last page leaves fragment null.
		 */
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			
			int count = 0;
			if (i == count) fragment = new TagFragHome();
			count++;
			if (i == count) fragment = new FragmentAlerts();
			count++;
			
			if (ParseUtils.isSubscribed(subCode, "TuepoxTiiN")) {
				if (i == count) fragment = new TagFragFirebrand();
				count++;
			}
			if (ParseUtils.isSubscribed(subCode, "I5Aj1rpuDu")) {
				if (i == count) fragment = new TagFragWatchdog();
				count++;
			}
			
			if (ParseUtils.isSubscribed(subCode, "8L0MIOGXrE")) {
				if (i == count) fragment = new FragmentLocation();
				count++;
			}
			
			// The fixed pages after this point shift right by one for each subscribed optional
			// page.
			if (i == count) fragment = new TagFragNotes();
			count++;
			if (i == count) fragment = new TagFragLog();
			count++;
			if (i == count) fragment = new TagFragSettings();
			count++;
			if (i == count) fragment = new TagFragLogger();
			count++;
			if (i == count) fragment = new TagFragReports();

			return fragment;
		}

		/**
		 * Seven fixed pages plus one for each subscribed key, so the result ranges from 7 to 10.
		 */
		@Override
		public int getCount() {
			// Show # total pages.
			int count = 0; 
			if (ParseUtils.isSubscribed(subCode, "TuepoxTiiN")) count++;
			if (ParseUtils.isSubscribed(subCode, "I5Aj1rpuDu")) count++;
			if (ParseUtils.isSubscribed(subCode, "8L0MIOGXrE")) count++;
			return 7+count; // change this everytime another fragment is added
		}

		/**
		 * Walks the same order as getItem, so the last title, "Subscription", labels the
		 * TagFragReports page; an index past the end gives null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			int count = 0;
			if (position == count) return getString(R.string.title_activity_tag_frag_home).toUpperCase(l);
			count++;
			if (position == count) return "Alerts".toUpperCase(l);
			count++;
			
			if (ParseUtils.isSubscribed(subCode, "TuepoxTiiN")) {
				if (position == count) return "Environmental".toUpperCase(l);
				count++;
			}
			if (ParseUtils.isSubscribed(subCode, "I5Aj1rpuDu")) {
				if (position == count) return "Motion".toUpperCase(l);
				count++;
			}
			if (ParseUtils.isSubscribed(subCode, "8L0MIOGXrE")) {
				if (position == count) return "Location".toUpperCase(l);
				count++;
			}
			
			if (position == count) return "Notes".toUpperCase(l);
			count++;
			if (position == count) return getString(R.string.title_activity_tag_frag_log).toUpperCase(l);
			count++;
			if (position == count) return getString(R.string.title_activity_tag_frag_settings).toUpperCase(l);
			count++;
			if (position == count) return "Logger".toUpperCase(l);
			count++;
			if (position == count) return "Subscription".toUpperCase(l);
			return null;
		}
		
		/**
		 * Builds a new small white TextView on each call, holding the page label with its icon; an
		 * index past the last page returns null.
		 */
		public View getView(int i) {
			TextView subSingleView = new TextView(getBaseContext());
			subSingleView.setTextSize(8);
			subSingleView.setTextColor(Color.WHITE);
			
			int count = 0;
			if (i == count) return makeTv(subSingleView, getString(R.string.title_activity_tag_frag_home), getBaseContext().getResources().getDrawable(R.drawable.ic_tracker));
			count++;
			if (i == count) return makeTv(subSingleView, "Alerts", getBaseContext().getResources().getDrawable(R.drawable.ic_alerts));
			count++;
			
			if (ParseUtils.isSubscribed(subCode, "TuepoxTiiN")) {
				if (i == count) return makeTv(subSingleView, "Environmental", getBaseContext().getResources().getDrawable(R.drawable.ic_temphumi));
				count++;
			}
			if (ParseUtils.isSubscribed(subCode, "I5Aj1rpuDu")) {
				if (i == count) return makeTv(subSingleView, "Motion", getBaseContext().getResources().getDrawable(R.drawable.motwarn));
				count++;
			}
			if (ParseUtils.isSubscribed(subCode, "8L0MIOGXrE")) {
				if (i == count) return makeTv(subSingleView, "Location", getBaseContext().getResources().getDrawable(R.drawable.ic_loctab));
				count++;
			}
			
			if (i == count) return makeTv(subSingleView, "Notes", getBaseContext().getResources().getDrawable(R.drawable.ic_notes));
			count++;
			if (i == count) return makeTv(subSingleView, getString(R.string.title_activity_tag_frag_log),getBaseContext().getResources().getDrawable(R.drawable.ic_report));
			count++;
			if (i == count) return makeTv(subSingleView, getString(R.string.title_activity_tag_frag_settings), getBaseContext().getResources().getDrawable(R.drawable.ic_tracker_settings));
			count++;
			if (i == count) return makeTv(subSingleView, "Logger", getBaseContext().getResources().getDrawable(R.drawable.ic_logger));
			count++;
			if (i == count) return makeTv(subSingleView, "Subscription", getBaseContext().getResources().getDrawable(R.drawable.ic_subscribe));
			
			return null;
		}
		
		/**
		 * Upper-cases the label in the default locale, puts the drawable in the bottom slot so it
		 * sits under the text, and returns the same view it was given.
		 */
		public TextView makeTv(TextView tv, String s, Drawable dr) {
			Locale l = Locale.getDefault();
			tv.setText(s.toUpperCase(l));
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, dr);
			return tv;
		}
		
		/**
		 * Returns drawable resource ids in the same page order, or ic_tracker for an index past
		 * the end.
		 */
		public int getIcon(int i) {
			int icon = R.drawable.ic_tracker;
			Locale.getDefault();
			int count = 0;
			if (i == count) return icon; 
			count++;
			if (i == count) return R.drawable.ic_alerts;
			count++;
			
			if (ParseUtils.isSubscribed(subCode, "TuepoxTiiN")) {
				if (i == count) return R.drawable.ic_temphumi;
				count++;
			}
			if (ParseUtils.isSubscribed(subCode, "I5Aj1rpuDu")) {
				if (i == count) return R.drawable.motwarn;
				count++;
			}
			if (ParseUtils.isSubscribed(subCode, "8L0MIOGXrE")) {
				if (i == count) return R.drawable.ic_loctab;
				count++;
			}
			
			if (i == count) return R.drawable.ic_notes;
			count++;
			if (i == count) return R.drawable.ic_report;
			count++;
			if (i == count) return icon;
			count++;
			if (i == count) return R.drawable.ic_logger;
			count++;
			if (i == count) return R.drawable.ic_subscribe; // change this everytime another fragment is added
			
			return icon;
		}
	}
	
    /**
     * If the saved section is 0, the activity closes. Otherwise the pager jumps to page 0, which
     * through onPageSelected and onTabSelected saves 0, so a second back press closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
    	final int sectionSel = SharedPrefUtil.getTagSection(this);
    	Log.d("section", sectionSel+"");
		if (sectionSel == 0) finish();
		else mViewPager.setCurrentItem(0); 
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) { 
        case android.R.id.home: 
        	// The action bar home button follows the same rule as back, then the call still passes
        	// to the superclass.
        	final int sectionSel = SharedPrefUtil.getTagSection(this);
        	Log.d("section", sectionSel+"");
    		if (sectionSel == 0) finish();
    		else mViewPager.setCurrentItem(0); 
            break; 
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {

	}
	
	public interface OnViewSelected {
		public void onViewSelected(int viewPos);
	}

	/**
	 * The position is saved before the pager moves, so the back and home handlers always see the
	 * current section. When a swipe triggers this, the pager is already on that page.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		SharedPrefUtil.putTagSection(tab.getPosition(), this);
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		
	}
}
