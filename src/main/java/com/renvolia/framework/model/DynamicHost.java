package com.renvolia.framework.model;

/**
 * The host chosen for a host group, and its timeout in seconds
 */
public class DynamicHost {
	public String hostName;
	public int timeout;
}
