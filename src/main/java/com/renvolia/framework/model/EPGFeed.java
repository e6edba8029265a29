/*
 * Turns each top-level element of the programme guide XML into an EPGItem, swaps the new list in,
 * then tells the observers what is on air now; getCurrentItem checks the latest list against the
 * clock.
 */
package com.renvolia.framework.model;

import com.renvolia.framework.utils.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Programme guide feed. Observers get the programme on air, or false when there is none.
 */
public class EPGFeed extends Feed {

	private ArrayList<EPGItem> items = new ArrayList<EPGItem>();

	@Override
	public void parseData(InputStream is) {
		try {
			NodeList nodes = builder.parse(is).getDocumentElement().getChildNodes();
			// Built apart from items, so a document that fails to parse keeps the previous
			// programmes and notifies no one.
			ArrayList<EPGItem> parsed = new ArrayList<EPGItem>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					EPGItem item = new EPGItem();
					item.populate((Element) node);
					parsed.add(item);
				}
			}
			items = parsed;
			EPGItem current = getCurrentItem();
			setChanged();
			notifyObservers(current != null ? current : Boolean.FALSE);
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
	}

	public EPGItem getCurrentItem() {
		long now = new Date().getTime();
		// Between overlapping programmes, feed order decides: the first on air wins, and an end
		// time is exclusive, so at 13:00 a 12:00–13:00 programme is over.
		for (EPGItem item : items) {
			if (item.isOnAir(now)) {
				return item;
			}
		}
		return null;
	}
}
