/*
 * Drives BleActivity through gateway discovery, connection, status display, Wi-Fi and login setup,
 * and disconnection. A test first calls scanning() to enable LE and open the screen, feeds
 * ScanResults into the captured scan callback, then builds the gateway's services with service()
 * and reports connection changes on the shadow device. Main-looper time is advanced explicitly
 * with idle() so posted and delayed work in the activity runs before each assertion; notify() and
 * confirm() drain the looper the same way after acting.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gateway setup screen against Robolectric's Bluetooth shadows, which play the gateway. */
public class GatewaySetupTest extends BackendTest {

	/**
	 * Builds a primary service whose characteristics each allow notify and write and carry a
	 * client-config descriptor, so the test can later read back what the activity wrote to enable
	 * notifications.
	 */
	private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID c : characteristics) {
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			ch.addDescriptor(new BluetoothGattDescriptor(BleUUIDs.Descriptor.CHAR_CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(ch);
		}
		return service;
	}

	/**
	 * Advances the main looper's clock by the given seconds, running everything due by then; zero
	 * runs only what is already due.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Sets the characteristic's value and calls the activity's GATT callback directly, as a
	 * notification from the gateway would, then lets the resulting UI updates run.
	 */
	private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic ch, String value) {
		ch.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
		idle(0);
	}

	/**
	 * Presses the positive button of the latest dialog, the step that confirms each setting and
	 * the disconnect.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/**
	 * Set before a test reads the shadow scanner or asks for remote devices.
	 */
	private BluetoothAdapter adapter;

	/** The screen with Bluetooth LE on, scanning for gateways. */
	private BleActivity scanning() {
		// Both the LE feature and the coarse-location grant are set; without the grant no scan
		// starts, as the last test shows.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// Clicking bBle once the activity has settled starts the scan whose callback the tests
		// then take from the shadow scanner.
		BleActivity a = Robolectric.buildActivity(BleActivity.class).setup().get();
		idle(0);
		a.findViewById(R.id.bBle).performClick();
		return a;
	}

	@Test
	public void scanConnectShowStatusSetWifiLoginAndDisconnect() throws Exception {
		BleActivity a = scanning();
		// The callback the activity registered is pulled out so scan results can be delivered by
		// hand.
		ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		BluetoothDevice gateway = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(gateway).setName("QuavaRel Gateway 7");
		BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(speaker).setName("Speaker");
		ScanRecord record = ScanRecord.parseFromBytes(new byte[] {2, 1, 6});
		// Both devices are reported, yet the spinner must hold two entries with the gateway's
		// address at position 1.
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(speaker, record, -50, 0));
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(gateway, record, -65, 0));
		Spinner devices = (Spinner) a.findViewById(R.id.spBleScan);
		assertEquals(2, devices.getAdapter().getCount());
		assertTrue(devices.getAdapter().getItem(1).toString().startsWith("00:11:22:33:44:55"));

		// Selecting the gateway makes the activity connect; the first GATT object opened on that
		// device is given the login and Wi-Fi services before the connection is reported.
		devices.setSelection(1);
		idle(0);
		BluetoothGatt gatt = shadowOf(gateway).getBluetoothGatts().get(0);
		BluetoothGattService login = service(BleUUIDs.Service.LOGINCONFIG, BleUUIDs.Characteristic.GETISLOGIN,
				BleUUIDs.Characteristic.GETISUSB, BleUUIDs.Characteristic.GETISCOMM, BleUUIDs.Characteristic.SETUSER,
				BleUUIDs.Characteristic.SETPASS);
		BluetoothGattService wifi = service(BleUUIDs.Service.WIFICONFIG, BleUUIDs.Characteristic.GETIP,
				BleUUIDs.Characteristic.WIFINOTIFY, BleUUIDs.Characteristic.SETWIFI);
		shadowOf(gatt).addDiscoverableService(login);
		shadowOf(gatt).addDiscoverableService(wifi);
		shadowOf(gateway).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Six seconds let discovery and the descriptor writes run; each of the four notifying
		// characteristics must then have notifications enabled.
		idle(6);
		for (UUID id : new UUID[] {BleUUIDs.Characteristic.GETISLOGIN, BleUUIDs.Characteristic.GETISUSB, BleUUIDs.Characteristic.GETISCOMM})
			assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
					login.getCharacteristic(id).getDescriptor(BleUUIDs.Descriptor.CHAR_CLIENT_CONFIG).getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, wifi.getCharacteristic(BleUUIDs.Characteristic.WIFINOTIFY)
				.getDescriptor(BleUUIDs.Descriptor.CHAR_CLIENT_CONFIG).getValue());

		// Status arrives as notifications: "1" must show YES, "0" must show NO, and the IP is
		// shown after a label.
		notify(gatt, login.getCharacteristic(BleUUIDs.Characteristic.GETISLOGIN), "ann");
		notify(gatt, login.getCharacteristic(BleUUIDs.Characteristic.GETISUSB), "1");
		notify(gatt, login.getCharacteristic(BleUUIDs.Characteristic.GETISCOMM), "0");
		notify(gatt, wifi.getCharacteristic(BleUUIDs.Characteristic.GETIP), "10.0.0.7");
		// Each Wi-Fi notification adds a network name; the second, "Office", ends up at spinner
		// position 2.
		notify(gatt, wifi.getCharacteristic(BleUUIDs.Characteristic.WIFINOTIFY), "HomeNet");
		notify(gatt, wifi.getCharacteristic(BleUUIDs.Characteristic.WIFINOTIFY), "Office");
		assertEquals("ann", ((TextView) a.findViewById(R.id.ctLoggedIn)).getText().toString());
		assertEquals("YES", ((TextView) a.findViewById(R.id.ctUsb)).getText().toString());
		assertEquals("NO", ((TextView) a.findViewById(R.id.ctCommAct)).getText().toString());
		assertEquals("IP Address: 10.0.0.7", ((TextView) a.findViewById(R.id.tvIpAddr)).getText().toString());
		Spinner networks = (Spinner) a.findViewById(R.id.spWifiScan);
		assertEquals("Office", networks.getAdapter().getItem(2).toString());

		networks.setSelection(2);
		((EditText) a.findViewById(R.id.etWifiPass)).setText("secret");
		// After the confirmation the latest bytes written must read "1|secret".
		a.findViewById(R.id.bSetWifi).performClick();
		confirm();
		assertEquals("1|secret", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));

		((EditText) a.findViewById(R.id.etLogin)).setText("ann");
		((EditText) a.findViewById(R.id.etPassword)).setText("pw");
		// Login must leave "ann" in SETUSER and, after three more seconds, "pw" as the latest
		// write, so the password is written after the user name.
		a.findViewById(R.id.bLogin).performClick();
		confirm();
		idle(3);
		assertEquals("ann", login.getCharacteristic(BleUUIDs.Characteristic.SETUSER).getStringValue(0));
		assertEquals("pw", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));

		// Clicking bBle again while connected asks for confirmation and then closes the GATT
		// connection.
		a.findViewById(R.id.bBle).performClick();
		confirm();
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void connectedGatewayKeepsItsButtonWhenTheScanPeriodEnds() {
		BleActivity a = scanning();
		ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		BluetoothDevice gateway = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(gateway).setName("QuavaRel Gateway 7");
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
				new ScanResult(gateway, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -65, 0));
		Spinner devices = (Spinner) a.findViewById(R.id.spBleScan);
		// The listener is called directly, with no connection change reported, so only the button
		// label is checked here.
		devices.getOnItemSelectedListener().onItemSelected(devices, null, 1, 1); // the gateway is picked
		TextView button = (TextView) a.findViewById(R.id.bBle);
		assertEquals("Disconnect from Gateway", button.getText().toString());
		// After 61 seconds the label must still offer to disconnect.
		idle(61);
		assertEquals("Disconnect from Gateway", button.getText().toString());

		// the gateway drops the link
		shadowOf(gateway).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// A link drop reported by the gateway resets the label to scan again and closes the GATT
		// object opened by the selection.
		idle(0);
		assertEquals("Disconnected, Scan Again (via BLE)", button.getText().toString());
		assertTrue(shadowOf(shadowOf(gateway).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void scanWithoutTheLocationPermissionStartsNothing() {
		// Same setup as scanning() except that location permission is never granted, so the click
		// must register no scan callback.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BleActivity a = Robolectric.buildActivity(BleActivity.class).setup().get();
		idle(0);
		a.findViewById(R.id.bBle).performClick();
		assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
	}
}
