/*
 * Keeps groups of alternative hosts in persistent settings and picks which host of a group to use.
 * initHosts loads the settings and, on first run, seeds them from a bundled XML resource through
 * updateHosts, which ConfigFeed also calls with the hosts element of a station config. Each group
 * is stored as its own XML string, which getHost reparses to choose a host. Per-host selected,
 * response-time and error-time entries recorded by getHost, setResponseTime and setError steer
 * later choices. initHosts must run before any other method, because hostSettings stays null until
 * then.
 */
package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.R;
import com.renvolia.framework.utils.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Singleton class to handle the selection of hosts
 */
public class DynamicHostManager {
	private static final String INITIALISED = "Initialised";
	private static final String HOST_SETTINGS = "HostSettings";
	/**
	 * Created lazily by getInstance and shared by every caller, so host state is common to the
	 * whole app.
	 */
	private static DynamicHostManager instance;
	private Settings hostSettings;

	protected DynamicHostManager() {
		// Exists to defeat instantiation.
	}

	/**
	 * 
	 * @return Returns the one and only DynamicHostManager
	 */
	public static DynamicHostManager getInstance() {
		if (instance == null) {
			instance = new DynamicHostManager();
		}
		return instance;
	}

	/**
	 * Initialise default host settings
	 * 
	 * @param context
	 *            Context of application
	 */
	public void initHosts(Context context) {
		hostSettings = new Settings();
		hostSettings.load(context, HOST_SETTINGS);
		// The bundled copy is used only when nothing has been stored yet, so hosts from a later
		// config feed are not overwritten on the next launch.
		if (!hostSettings.contains(INITIALISED)) {
			try (InputStream inputStream = context.getResources().openRawResource(R.raw.dynamic_hosts)) {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilderFactory.setNamespaceAware(true);
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document doc = documentBuilder.parse(new InputSource(inputStream));
				updateHosts(doc.getDocumentElement());
			} catch (Exception e) {
				Log.e("Exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Update the Host details
	 * 
	 * @param rootElement
	 *            Root element of updated host details
	 */
	public void updateHosts(Element rootElement) {
		try {
			NodeList children = rootElement.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child instanceof Element) {
					// Each child is serialised without an XML declaration so getHost can parse the
					// string as a document of its own; it is keyed by its name attribute, and a
					// duplicate name replaces the earlier entry.
					StringWriter sw = new StringWriter();
					Transformer serializer = TransformerFactory.newInstance().newTransformer();
					serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					serializer.transform(new DOMSource(child), new StreamResult(sw));
					String name = ((Element) child).getAttribute("name");
					hostSettings.set(name, sw.toString());
				}
			}
			// Set even when the root has no element children, which still stops initHosts from
			// reseeding.
			hostSettings.set(INITIALISED, true);
			hostSettings.save();
		} catch (TransformerException e) {
			Log.e("TransformerException: " + e.getMessage());
		}
	}

	/**
	 * 
	 * @param hostKey
	 *            Identifier of required host
	 * @return DynamicHost object or null if hostKey does not exist in host list
	 */
	public DynamicHost getHost(String hostKey) {
		if (hostSettings.contains(hostKey)) {
			DynamicHost dynamicHost = new DynamicHost();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource hostData = new InputSource();
				hostData.setCharacterStream(new StringReader(hostSettings.getString(hostKey)));
				Document host = builder.parse(hostData);
				XPathFactory xpf = XPathFactory.newInstance();
				XPath xp = xpf.newXPath();
				try {
					Element hostElement = host.getDocumentElement();
					// A missing or non-numeric attribute throws NumberFormatException, which the
					// outer catch logs, returning a DynamicHost without a host name assigned.
					dynamicHost.timeout = Integer.valueOf(hostElement.getAttribute("defaultTimeout"));
					int exclusionTime = Integer.valueOf(hostElement.getAttribute("exclusionTimeAfterFailure"));
					NodeList hosts = (NodeList) xp.evaluate("host", hostElement, XPathConstants.NODESET);
					int fastestHost = 0;
					// -1 means no candidate found yet.
					long fastestResponseTime = -1;
					// Pick host to use; a host never selected before is used first, then the
					// fastest one without a current error
					for (int i = 0; i < hosts.getLength(); i++) {
						Element element = (Element) hosts.item(i);
						String hostName = element.getAttribute("name");
						// Each host is tried once before timings count. With hosts a and b and
						// only a marked selected, b is marked and returned at once.
						if (!hostSettings.contains(hostKey + "_" + hostName + "_selected")) {
							hostSettings.set(hostKey + "_" + hostName + "_selected", true);
							hostSettings.save();
							dynamicHost.hostName = hostName;
							return dynamicHost;
						} else {
							// Error times come from setError in milliseconds. With an error at
							// 1,000,000 and an exclusion of 60,000, the entry is cleared once the
							// clock reaches 1,060,000, making the host eligible again.
							if (hostSettings.contains(hostKey + "_" + hostName + "_errortime")
									&& hostSettings.getLong(hostKey + "_" + hostName + "_errortime") + exclusionTime <= new Date().getTime()) {
								// Exclusion period is over, clear the error
								hostSettings.delete(hostKey + "_" + hostName + "_errortime");
							}
							if (hostSettings.contains(hostKey + "_" + hostName + "_responsetime")) {
								long responseTime = hostSettings.getLong(hostKey + "_" + hostName + "_responsetime");
								// Example: a with 300 and b with 120 but a current error gives a,
								// because hosts with an error are skipped.
								if (!hostSettings.contains(hostKey + "_" + hostName + "_errortime")
										&& (fastestResponseTime == -1 || responseTime < fastestResponseTime)) {
									fastestHost = i;
									fastestResponseTime = responseTime;
								}
							}
						}
					}
					// When no host has a response time or every timed host has an error,
					// fastestHost stays 0 and the first listed host is used.
					dynamicHost.hostName = ((Element) hosts.item(fastestHost)).getAttribute("name");
				} catch (XPathExpressionException e) {
					Log.e("Error: " + e.getMessage());
				}
			} catch (Exception e) {
				Log.e("Error: " + e.getMessage());
				e.printStackTrace();
			}

			return dynamicHost;
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param hostKey
	 *            Identifier of host
	 * @param fullUrl
	 *            Url to identify host that sent response
	 * @param responseTime
	 *            Time taken to complete request
	 */
	public void setResponseTime(String hostKey, String fullUrl, long responseTime) {
		try {
			URL url = new URL(fullUrl);
			// Keyed by the URL's host, so a recorded time only affects getHost when a host's name
			// attribute equals that hostname; a malformed URL is logged and nothing is stored.
			hostSettings.set(hostKey + "_" + url.getHost() + "_responsetime", responseTime);
			hostSettings.save();
		} catch (MalformedURLException e) {
			Log.e("Error: " + e.getMessage());
		}
	}

	/**
	 * 
	 * @param hostKey
	 *            Identifier of host
	 * @param fullUrl
	 *            Url to identify host that sent response
	 */
	public void setError(String hostKey, String fullUrl) {
		try {
			URL url = new URL(fullUrl);
			// Stored in milliseconds since the epoch, matching the units getHost compares against
			// exclusionTimeAfterFailure.
			hostSettings.set(hostKey + "_" + url.getHost() + "_errortime", new Date().getTime());
			hostSettings.save();
		} catch (MalformedURLException e) {
			Log.e("Error: " + e.getMessage());
		}
	}
}
