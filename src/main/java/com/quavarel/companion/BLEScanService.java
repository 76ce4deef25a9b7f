package com.quavarel.companion;

/**
 * The Bluetooth LE scan that BackgroundScannerHelper starts and stops: the same scan as
 * BluetoothLeService.
 */
public class BLEScanService extends BluetoothLeService {
}
