package com.quavarel.companion;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A list of Bluetooth devices found by a scan.
 */
public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

	public DeviceListAdapter(Context context) {
		super(context, R.layout.spinner_text_view);
	}
}
