/*
 * Stand-in for the entity Weighingscalemas of the scale maker's persistence library, which can't be had:
 * one row of WEIGHINGSCALEMAS, whose fields LocalPersistence fills from the columns of the same name.
 */
package com.epb.pst.entity;

public class Weighingscalemas {

	private String deviceId;
	private String ipAddress;
	private Integer ipPort;

	public String getDeviceId() {
		return deviceId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public Integer getIpPort() {
		return ipPort;
	}
}
