package com.renvolia.framework.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * An item of the playout (now playing) feed, in feed order
 */
public class PlayoutFeedItem {

	public int position;
	public String name;
	/**
	 * When the item started on air; null when the feed gives no "time"
	 */
	public Date startTime;

	public PlayoutFeedItem(int position) {
		this.position = position;
	}

	public void populate(Element element) {
		name = element.getAttribute("name");
		startTime = parseTime(element.getAttribute("time"));
	}

	/**
	 * Parses feed times such as 2024-05-01T12:00:00Z; null when empty or malformed
	 */
	static Date parseTime(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}
}
