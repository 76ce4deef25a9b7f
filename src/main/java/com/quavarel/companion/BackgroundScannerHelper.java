/*
 * Starts or stops BLEScanService on behalf of an activity. The intent argument is never used; each
 * call builds its own intent for the service, and starting attaches two fixed extras.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.content.Intent;

public class BackgroundScannerHelper {
	
	public void stopService(Activity act, Intent intent) {
		Intent serviceIntent = new Intent(act, BLEScanService.class);
		act.stopService(serviceIntent);
	}
	
	public void startService(Activity act, Intent intent) {
		// Construct our Intent specifying the Service
		Intent serviceIntent = new Intent(act, BLEScanService.class);
		// Add extras to the bundle
		serviceIntent.putExtra("EXTRA_PLAYLIST", "main");
		serviceIntent.putExtra("EXTRA_SHUFFLE", true);
		// Start the service
		act.startService(serviceIntent);
	}
	
}
