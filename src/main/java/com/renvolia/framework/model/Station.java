package com.renvolia.framework.model;

import java.util.Hashtable;

/**
 * One station of the stations feed: the attributes of its element
 */
public class Station {

	private Hashtable<String, String> attributes;

	public Station(Hashtable<String, String> attributes) {
		this.attributes = attributes;
	}

	public boolean hasValue(String key) {
		return attributes.containsKey(key);
	}

	public String getValue(String key) {
		return attributes.get(key);
	}
}
