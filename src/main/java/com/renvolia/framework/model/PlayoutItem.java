/*
 * Models one playout entry read from an XML element: the base class fills its own fields first,
 * then this class copies the track attributes into public fields.
 */
package com.renvolia.framework.model;

import org.w3c.dom.Element;

public class PlayoutItem extends PlayoutFeedItem {

	public String type;
	public String artist;
	public String buyUrl1;
	public String album;
	public String imageUrl;
	
	public PlayoutItem() {
		this(0);
	}
	
	public PlayoutItem(int position) {
		super(position);
	}

	@Override
	public void populate(Element element) {
		// The base call runs first, so the inherited name set from the title attribute wins. A
		// missing attribute yields an empty string, per DOM getAttribute.
		super.populate(element);
		
		type = element.getAttribute("type");
		name = element.getAttribute("title");
		artist = element.getAttribute("artist");
		buyUrl1 = element.getAttribute("buyUrl1");
		album = element.getAttribute("album");
		imageUrl = element.getAttribute("imageUrl");
	}
	
	@Override
	public String toString() {
		return "PlayoutItem{" +
		"artist='" + artist + "'" +
		", type='" + type + "'" +
		", buyUrl1='" + buyUrl1 + "'" +
		", album='" + album + "'" +
		", imageUrl='" + imageUrl + "'" +
		"}";
	}	
}
