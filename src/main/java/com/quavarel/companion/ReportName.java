/*
 * Holds one report row as strings: the last-update time and five data lines. They are set once by
 * the constructor and only read afterwards through getters.
 */
package com.quavarel.companion;

/**
 * One report row: its time and up to five data lines.
 */
public class ReportName {
	private String lastUpdate, d1, d2, d3, d4, d5;

	public ReportName(String lastUpdate, String d1, String d2, String d3, String d4, String d5) {
		this.lastUpdate = lastUpdate;
		this.d1 = d1;
		this.d2 = d2;
		this.d3 = d3;
		this.d4 = d4;
		this.d5 = d5;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public String getD1() {
		return d1;
	}

	public String getD2() {
		return d2;
	}

	public String getD3() {
		return d3;
	}

	public String getD4() {
		return d4;
	}

	public String getD5() {
		return d5;
	}
}
