/*
 * Activity whose action-bar menu starts and stops BluetoothLeService. mScanning records the last
 * menu choice and decides which of the start and stop items is visible.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class BackgroundScanner extends Activity {
	/**
	 * Not linked to the service's real state. It starts false on every creation, so a service
	 * still running from earlier shows the start item.
	 */
	private boolean mScanning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background_scanner);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bg_scanner, menu);
        if (mScanning) {
            menu.findItem(R.id.action_start_scanner).setVisible(false);
            menu.findItem(R.id.action_stop_scanner).setVisible(true);
        } else {
            menu.findItem(R.id.action_start_scanner).setVisible(true);
            menu.findItem(R.id.action_stop_scanner).setVisible(false);
        }
        invalidateOptionsMenu();
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so unlisted items are consumed without any action.
        switch(item.getItemId()) {
            case R.id.action_start_scanner:
                mScanning = true;
            	Intent intent = new Intent(this, BluetoothLeService.class);
            	startService(intent);
                break;
            case R.id.action_stop_scanner:
                mScanning = false;
            	stopService(new Intent(this, BluetoothLeService.class));
                break;
        }
        // Rebuilds the menu so onCreateOptionsMenu swaps which of the two items is visible.
        invalidateOptionsMenu();
        return true;
    }
    
	
}
