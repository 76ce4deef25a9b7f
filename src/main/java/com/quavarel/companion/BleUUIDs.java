/*
 * Holds the Bluetooth LE UUID constants, grouped into services, characteristics and a descriptor.
 * Each is parsed once, when its nested class is first loaded. All share the Bluetooth base UUID
 * suffix, so each stands for a 16-bit id. The custom characteristics are numbered just above their
 * service: aa21 and aa22 under aa20, ffa1 to ffa5 under ffa0, fff1 to fff4 under fff0, and ffe1 to
 * ffe6 under ffe0.
 */
package com.quavarel.companion;

import java.util.UUID;

public class BleUUIDs {
	
	public static class Service {
		/**
		 * Battery and immediate alert use the standard assigned service ids.
		 */
		public final static UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
		public final static UUID IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
		public final static UUID TEMPERATURE_HUMIDITY = UUID.fromString("0000aa20-0000-1000-8000-00805f9b34fb");
		/**
		 * Holds accelerometer characteristics ffa1 (enable) and ffa3 to ffa5 (the three axes).
		 */
		public final static UUID ACCELEROMETER = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");

		// Wi-Fi Config service
		public final static UUID WIFICONFIG = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

		// parse.com configuration UUID
		public final static UUID LOGINCONFIG = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	}

	public static class Characteristic {
	    // Device information and appearance
		public final static UUID MANUFACTURER_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
		public final static UUID MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
		public final static UUID FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
		public final static UUID APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");

	    // Battery service
	    public final static UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	    // Alert service
		public final static UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

		// Environmental service
		public final static UUID TEMP_HUM_CH = UUID.fromString("0000aa21-0000-1000-8000-00805f9b34fb");

		// Accelerometer service
		public final static UUID X_ACCEL = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");
		/**
		 * Each axis has its own characteristic, so reading x, y and z takes three separate reads.
		 */
		public final static UUID Y_ACCEL = UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb");
		public final static UUID Z_ACCEL = UUID.fromString("0000ffa5-0000-1000-8000-00805f9b34fb");
		public final static UUID ENABLE_ACCEL = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");

		// Temperature Humidity service
		public final static UUID ENABLE_TEMP_HUM = UUID.fromString("0000aa22-0000-1000-8000-00805f9b34fb");

		// characteristics for Wi-Fi Config service
		public final static UUID WIFINOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
		/**
		 * Together with WIFINOTIFY, these belong to the WIFICONFIG service at fff0.
		 */
		public final static UUID SETWIFI = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
		public final static UUID GETIP = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
		public final static UUID GETIPGW = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

		// characteristics for Parse Config service
		public final static UUID GETISLOGIN = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
		/**
		 * These, together with GETISLOGIN, belong to the LOGINCONFIG service at ffe0.
		 */
		public final static UUID GETISUSB = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
		public final static UUID GETISCOMM = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
		public final static UUID SETUSER = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
		public final static UUID SETPASS = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
		public final static UUID SETURL = UUID.fromString("0000ffe6-0000-1000-8000-00805f9b34fb");
	}

	public static class Descriptor {
		/**
		 * The standard client characteristic configuration descriptor. Writing it on a
		 * characteristic turns notifications or indications on or off.
		 */
		public final static UUID CHAR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	}
}
