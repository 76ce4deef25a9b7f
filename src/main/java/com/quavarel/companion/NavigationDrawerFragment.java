package com.quavarel.companion;

/**
 * The navigation drawer; screens that host one implement its callbacks.
 */
public class NavigationDrawerFragment {

	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
}
