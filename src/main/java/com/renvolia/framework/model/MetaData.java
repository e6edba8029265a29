package com.renvolia.framework.model;

/**
 * A queued stream metadata entry
 */
public class MetaData {
	public String metadata;
}
