/*
 * Holds three strings named service, ch and type, set once in the constructor and only read back
 * through getters, since there are no setters.
 */
package com.quavarel.companion;

public class GattProcess {

	private String service_proc;
	private String ch_proc;
	private String type_proc;
	
	public GattProcess(String strService, String strCh, String strType) {
		service_proc = strService;
 		ch_proc = strCh;
 		type_proc = strType;
	}
	
	public String getService() {
		return service_proc;
	}
	
	public String getCh() {
		return ch_proc;
	}

	public String getType() {
		return type_proc;
	}
	
}
