/*
 * Scans for Bluetooth LE devices from creation to destruction of the service and logs each
 * result's address and signal strength. Binding returns null, so it runs only while started.
 */
package com.quavarel.companion;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * A background Bluetooth LE scan that runs while the service is started.
 */
public class BluetoothLeService extends Service {

	private BluetoothLeScanner scanner;
	/**
	 * The same instance goes to startScan and stopScan, since the scanner matches the scan to stop
	 * by its callback.
	 */
	final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Log.d("bleScan", result.getDevice().getAddress() + " " + result.getRssi());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The scanner is null while Bluetooth is off; the scan is then skipped and not retried.
		scanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
		if (scanner != null)
			scanner.startScan(scanCallback);
	}

	@Override
	public void onDestroy() {
		if (scanner != null)
			scanner.stopScan(scanCallback);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
