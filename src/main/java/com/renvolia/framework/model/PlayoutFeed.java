package com.renvolia.framework.model;

import com.renvolia.framework.utils.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Now playing feed: newest item first. Observers get the item on air, shifted back by the
 * player's buffer time, or false when there is none.
 */
public class PlayoutFeed extends Feed {

	private ArrayList<PlayoutItem> items = new ArrayList<PlayoutItem>();
	private long bufferTime = 0;

	@Override
	public void parseData(InputStream is) {
		try {
			NodeList nodes = builder.parse(is).getDocumentElement().getChildNodes();
			ArrayList<PlayoutItem> parsed = new ArrayList<PlayoutItem>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					PlayoutItem item = new PlayoutItem(parsed.size());
					item.populate((Element) node);
					parsed.add(item);
				}
			}
			items = parsed;
			PlayoutItem current = getCurrentItem();
			setChanged();
			notifyObservers(current != null ? current : Boolean.FALSE);
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
	}

	/**
	 * The newest item that had started bufferTime ago, which is what the listener hears now
	 */
	public PlayoutItem getCurrentItem() {
		long heard = new Date().getTime() - bufferTime;
		for (PlayoutItem item : items) {
			if (item.startTime == null || item.startTime.getTime() <= heard) {
				return item;
			}
		}
		return null;
	}

	/**
	 * @param bufferTime milliseconds of audio the player holds
	 */
	public void setBufferTime(long bufferTime) {
		this.bufferTime = bufferTime;
	}
}
