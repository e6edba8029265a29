package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Load station configuration file
 */
@Deprecated
public class ConfigFeed extends Feed {

	private int configCacheResourceId;
	private Hashtable<String, Element> config = new Hashtable<String, Element>();

	@Override
	public void parseData(InputStream is) {
		try {
			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();
			NodeList nList = root.getChildNodes();
			if (nList.getLength() > 0) {
				parseConfig(nList);
			}

			// Notify observers of new data
			setChanged();
			// Observers are notified with the whole table, even when the root has no children.
			notifyObservers(config);
		} catch (SAXException e) {
			Log.e(e.getMessage());
			// A feed that cannot be read fails its load, which then falls back to the cached and
			// the bundled copies
			throw new IllegalStateException(e);
		} catch (IOException e) {
			Log.e(e.getMessage());
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handleError(int errorCode) {
		// Load local cached version of feed
		loadFromResourceSingleThread(context, configCacheResourceId);
	}

	/**
	 * Load station config feed
	 * 
	 * @param context
	 *            Context of application
	 * @param stationRef
	 *            Url of the config feed
	 * @param configCacheResourceId
	 *            ID of local config resource, loaded if require file cannot be
	 *            retrieved
	 * @return True if successful
	 */
	public boolean load(Context context, String stationRef, int configCacheResourceId) {

		// Store on settings
		this.context = context;
		this.configCacheResourceId = configCacheResourceId;

		// Set up instance
		setUpdateInterval(FEED_NO_UPDATE);
		setMaxLoadErrors(1);
		setCache(context, true);
		setHostType("configHost");
		setUrl(stationRef);

		// Attempt to load from url
		if (!load()) {
			// On fail load cached file
			if (!loadFromCache()) {
				loadFromResourceSingleThread(context, configCacheResourceId);
			}
		}

		// Always true, whatever the load outcome.
		return true;
	}

	/**
	 * Manually set configCacheResourceId
	 * 
	 * @param configCacheResourceId
	 *            ID value of cached resource
	 */
	public void setConfigCacheResourceId(int configCacheResourceId) {
		this.configCacheResourceId = configCacheResourceId;
	}

	/**
	 * Parse config feed, passing the hosts group on to the host manager
	 * 
	 * @param container
	 *            Child nodes of the config root
	 * @return True once parsed
	 */
	private boolean parseConfig(NodeList container) {
		int nChildNodes = container.getLength();

		for (int i = 0; i < nChildNodes; i++) {

			Node groupNode = container.item(i);
			if (groupNode.getNodeType() == Node.ELEMENT_NODE) {

				// Matched case-insensitively. The hosts group goes to DynamicHostManager and is
				// never stored in config, so getValue cannot read it.
				if (groupNode.getNodeName().equalsIgnoreCase("hosts")) {
					DynamicHostManager.getInstance().updateHosts((Element) groupNode);
				} else {
					// Keyed by top-level element name. A later element with the same name replaces
					// an earlier one.
					config.put(groupNode.getNodeName(), (Element) groupNode);
				}
			}
		}
		return true;
	}

	/**
	 * 
	 * Return a value from the config feed
	 * 
	 * @param group
	 *            The group that contains the value
	 * @param key
	 *            The key to search for
	 * @return The value from the group, otherwise null if not found
	 */
	public String getValue(String group, String key) {
		if (config.containsKey(group)) {
			Element element = config.get(group);
			if (element.hasAttribute(key)) {
				return element.getAttribute(key);
			}
		}
		// null when either the group or the attribute is absent. hasValue gives the same answer as
		// a boolean.
		return null;
	}

	/**
	 * 
	 * @param group
	 *            The group that contains the value
	 * @param key
	 *            The key to search for
	 * @return Returns true if value exists
	 */
	public boolean hasValue(String group, String key) {
		if (config.containsKey(group)) {
			Element element = config.get(group);
			if (element.hasAttribute(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return a value from the config feed
	 * 
	 * @param group
	 *            The group that contains the value
	 * @param childKey
	 *            The key of the child nodes
	 * @return String array of values
	 */
	public String[] getArray(String group, String childKey) {
		List<String> items = new ArrayList<String>();
		if (config.containsKey(group)) {
			Element element = config.get(group);
			NodeList list = element.getElementsByTagName(childKey);
			for (int i = 0; i < list.getLength(); i++) {
				// Takes the text of each matching element, so <item>a</item> gives "a" and an empty
				// <item/> gives "". Matching elements are searched at any depth under the group.
				items.add(list.item(i).getTextContent());
			}
		}
		// Returns an empty array, never null, when the group is missing.
		return items.toArray(new String[items.size()]);
	}

}
