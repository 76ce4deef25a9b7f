/*
 * Callbacks through which a Bluetooth LE layer reports to a screen: devices found by a scan,
 * signal strength, connection and disconnection, the services and characteristics a connected
 * device offers, incoming values and notifications, and whether writes succeeded. Each call names
 * the gatt and device it concerns, so one listener can tell several links apart.
 */
package com.quavarel.companion;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * What a Bluetooth LE screen is told about the devices it scans and the gateway it is linked to.
 */
public interface BleWrapperUiCallbacks {
	/**
	 * rssi is the signal strength of this sighting and record the raw advertisement bytes received
	 * with it.
	 */
	void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record);

	/**
	 * rssiDrawable comes along with the raw rssi for the screen to show.
	 */
	void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi, int rssiDrawable);

	/**
	 * One value arrives both as ready-made strings and as intValue and rawValue, so a screen can
	 * show the text or decode the bytes itself.
	 */
	void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String battValue, String temp1Value, String temp2Value, String humValue,
			String d1Value, String d2Value, String d3Value, String strValue, int intValue, byte[] rawValue, String timestamp);

	void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

	void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

	void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

	void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			List<BluetoothGattCharacteristic> chars);

	void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic);

	void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic);

	/**
	 * description carries text about the write for the screen to show.
	 */
	void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description);

	void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description);
}
