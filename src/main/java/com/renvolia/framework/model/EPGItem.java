package com.renvolia.framework.model;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * A programme of the programme guide (EPG) feed
 */
public class EPGItem {

	public String name;
	public String description;
	public Date startTime;
	public Date endTime;

	public void populate(Element element) {
		name = element.getAttribute("name");
		description = element.getAttribute("description");
		startTime = PlayoutFeedItem.parseTime(element.getAttribute("start"));
		endTime = PlayoutFeedItem.parseTime(element.getAttribute("end"));
	}

	/**
	 * True when the programme is on air at the given time
	 */
	public boolean isOnAir(long time) {
		return startTime != null && endTime != null && startTime.getTime() <= time && time < endTime.getTime();
	}
}
