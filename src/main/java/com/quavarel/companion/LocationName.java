package com.quavarel.companion;

/**
 * One location row: where the tag was seen, the signal strength and when.
 */
public class LocationName {
	private String location, lastUpdate;
	private int rssi;

	public LocationName(String location, int rssi, String lastUpdate) {
		this.location = location;
		this.rssi = rssi;
		this.lastUpdate = lastUpdate;
	}

	public String getLocation() {
		return location;
	}

	public int getRssi() {
		return rssi;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}
}
