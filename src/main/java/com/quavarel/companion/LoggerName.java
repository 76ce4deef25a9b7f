package com.quavarel.companion;

import java.util.Date;

/**
 * One data-logging session: its status, what it records, when and how often, and for a finished
 * session the summary "tAvg,hAvg,pAvg,tMin,tMax,hMin,hMax,pMin,pMax".
 */
public class LoggerName {
	private int status, interval, instances;
	private boolean envEn, actEn;
	private Date time;
	private String desc, summary;

	public LoggerName(int status, boolean envEn, boolean actEn, Date time, String desc, int interval,
			int instances, String summary) {
		this.status = status;
		this.envEn = envEn;
		this.actEn = actEn;
		this.time = time;
		this.desc = desc;
		this.interval = interval;
		this.instances = instances;
		this.summary = summary;
	}

	public int getStatus() {
		return status;
	}

	public boolean getEnvEn() {
		return envEn;
	}

	public boolean getActEn() {
		return actEn;
	}

	public Date getTime() {
		return time;
	}

	public String getDesc() {
		return desc;
	}

	public int getInterval() {
		return interval;
	}

	public int getInstances() {
		return instances;
	}

	public String getSummary() {
		return summary;
	}
}
