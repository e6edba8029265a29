/*
 * Deprecated station list that fills itself from an XML feed and falls back to a bundled resource.
 * load stores the context and resource id, turns off periodic updates, allows three load errors
 * and starts the base class load; when that returns false, or later through handleError, the
 * resource is read instead. parseData turns each element child of the document root into a Station
 * built from its attributes, keeps those with a non-empty name, and notifies observers with the
 * list. The rebuild and every accessor synchronize on this object.
 */
package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * StationsFeed Class
 * Holds and manages the current list of stations
 *
 */
@Deprecated
public class StationsFeed extends Feed {

	private ArrayList<Station> stations = new ArrayList<Station>();
	private int stationsCacheResourceId;
	
	public StationsFeed() {
		super();
	}

	@Override
	public void parseData(InputStream data) {
		
		NodeList nodes;
		try {
			// builder comes from the base class. When the root has no children the previous list
			// is left as it was, yet observers are still notified with it.
			nodes = builder.parse(data).getDocumentElement().getChildNodes();
			if (nodes.getLength() > 0)
				parseStations(nodes);
			setChanged();
			notifyObservers(stations);
		} catch (SAXException e) {
			Log.e(e.getMessage());
		} catch (IOException e) {
			Log.e(e.getMessage());
		}
	}

	@Override
	public void handleError(int error) {
		// The error code is not inspected; any failure falls back to the bundled resource, using
		// the context saved by load.
		loadFromResourceSingleThread(context, stationsCacheResourceId);
	}
	
	public boolean load(Context context, String url, int stationsCacheResourceId) {
		this.context = context;
		this.stationsCacheResourceId = stationsCacheResourceId;
		setUpdateInterval(FEED_NO_UPDATE);
		setMaxLoadErrors(3);
		setUrl(url);
		// The method returns true on both paths, so the caller cannot tell the feed from the
		// fallback.
		if (!load())
			loadFromResourceSingleThread(context, stationsCacheResourceId);
		return true;
	}
	
	private synchronized boolean parseStations(NodeList nodes) {
	
		// Clearing first makes the list reflect only this document, not a merge with earlier
		// loads.
		stations.clear();
		
		/** Loop through each station **/
		Node current;
		Hashtable<String, String> currentOptions;
		int total = nodes.getLength();
		for (int s=0; s < total; s++) {
			current = nodes.item(s);
			// Text and whitespace nodes between elements are skipped.
			if (current.getNodeType() == Node.ELEMENT_NODE) {
				currentOptions = new Hashtable<String, String>();
				
				/** Loop through current station information **/
				NamedNodeMap options = current.getAttributes();
				for (int i=0; i < options.getLength(); i++) {
					Attr option = (Attr) options.item(i);
					currentOptions.put(option.getNodeName(), option.getNodeValue());
				}
				
				/** Create new station **/
				Station station = new Station(currentOptions);
				// A station needs a non-empty name attribute; for example one with name="" or no
				// name at all is dropped.
				if (station.hasValue("name")) {
					if (station.getValue("name").length() > 0)
						stations.add(station);
				}
			}
		}
		return false;
	}

	public synchronized boolean hasStation(String identifier, String value) {
		Station s;

		// Linear search, case-insensitive on the value, first match wins; stations lacking the
		// identifier key are skipped.
		for (int i=0; i < stations.size(); i++) {
			s = stations.get(i);
			if (s.hasValue(identifier))
				if (s.getValue(identifier).equalsIgnoreCase(value))
					return true;
		}

		return false;
	}

	public synchronized Station getStation(String identifier, String value) {
		Station s;

		// Same match rule as hasStation, returning the station itself, or null when nothing
		// matches.
		for (int i=0; i < stations.size(); i++) {
			s = stations.get(i);
			if (s.hasValue(identifier))
				if (s.getValue(identifier).equalsIgnoreCase(value))
					return s;
		}

		return null;
	}
	
	public synchronized int getTotalStations() {
		return stations.size();
	}
	
	public synchronized Station getStation(int idx) {
		if ((stations != null) && (idx < stations.size()) && (idx >= 0))
			return stations.get(idx);
		else
			return null;
	}
	
	public synchronized ArrayList<Station> getStations() {
		// This is the internal list itself, so a later parse clears and refills the same object
		// the caller holds.
		return stations;
	}

	public synchronized Station[] getStationsArray() {
		if (stations == null)
			return null;
		// The array is a snapshot that later parses do not change.
		Station[] r = new Station[stations.size()];
		stations.toArray(r);
		return r;
	}

	@Deprecated
	public synchronized String getOption(int idx, String option) {
		// An out-of-range index returns null instead of throwing.
		if ((idx > -1) && (idx < stations.size()))
			return stations.get(idx).getValue(option);
		else
			return null;
	}
	
}
