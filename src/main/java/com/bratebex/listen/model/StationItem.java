/*
 * Keeps station descriptions as string attribute maps in one list, where index 0 is the root entry
 * and each later entry is a selectable station or location. Entries come from SAX element
 * attributes or ready-made maps, so whichever entry is added first becomes the root. A current
 * index chooses which entry the plain getters read; it starts at 0, so until setCurrentStation or
 * setDefaultStation runs they read the root. The image and page URL getters fall back to the
 * root's value when the current entry lacks a usable link.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.model.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class StationItem {

	private static final String TAG = "StationItem";

    /**
     * Order matters: position 0 is the root, and the loops below start at 1 to skip it.
     */
    private ArrayList<Map<String, String>> stations = new ArrayList<>();
    private int currentStationIdx = 0;

    /**
     * Only elements carrying an id attribute are kept, each attribute stored under its qualified
     * name; elements without an id are ignored.
     */
    public void add(Attributes attributes) {
    	if (attributes.getValue("id") != null) {
    		Map<String, String> map = new HashMap<>();
    		for (int i = 0; i < attributes.getLength(); i++) {
    			map.put(attributes.getQName(i), attributes.getValue(i));
    		}
    		stations.add(map);
    	}
    }

    /**
     * Duplicates are found by map equality, so a map with the same keys and values as a stored one
     * is skipped even if it is a different object.
     */
    public void add(Map<String, String> map) {
        if (stations != null && !stations.contains(map)) {
            stations.add(map);
        }
    }

    /**
     * Scans only entries after the root and does not stop at the first hit, so if several share
     * the id the last one wins; an unknown id leaves the current index unchanged. Each scanned
     * entry needs an id, since equals is called on it.
     */
    public void setCurrentStation(String id) {
        for (int i = 1; i < stations.size(); i++) {
            if (stations.get(i).get("id").equals(id)) {
                currentStationIdx = i;
            }
        }
    }

    /**
     * Selects the first entry after the root; with only the root stored, later getters would be
     * out of range.
     */
    public void setDefaultStation() { currentStationIdx = 1; }

    public String getAttribute(String attribute) {
    	return stations.get(currentStationIdx).get(attribute);
    }

    public String getRootAttribute(String attribute) {
        return stations.get(0).get(attribute);
    }

    /**
     * Writes into the root map in place and returns the previous value, or null if the key was
     * new.
     */
    public String setRootAttribute(String attribute, String value) {
        Log.e(TAG, "setRootAttribute(" + attribute + ", " + value + ")");
        return stations.get(0).put(attribute, value);
    }

    public ArrayList<Map<String, String>> getStations() { return stations; }

    /**
     * A location is any non-root entry that has a high quality stream URL; entries without one are
     * left out.
     */
    public ArrayList<Map<String, String>> getLocations() {
    	ArrayList<Map<String, String>> locations = new ArrayList<>();
    	for (int i = 1; i < stations.size(); i++) {
    		Map<String, String> station = stations.get(i);
    		if (station.containsKey("highQualityStreamUrl")) {
    			locations.add(station);
    		}
    	}
    	return locations;
    }

    public ArrayList<Map<String, String>> getLocationsAZ() {
        ArrayList<Map<String, String>> locations = new ArrayList<>();
        for (int i = 1; i < stations.size(); i++) {
            Map<String, String> station = stations.get(i);
            if (station.containsKey("highQualityStreamUrl")) {
                locations.add(station);
            }
        }
        // Orders by name ignoring case, so "bristol" sorts before "Cardiff"; each location needs a
        // name for the comparison.
        Collections.sort(locations, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                return a.get("name").compareToIgnoreCase(b.get("name"));
            }
        });
        return locations;
    }

    /**
     * Returns the first non-root entry with the given id, or null when none matches; unlike
     * setCurrentStation, the first match wins.
     */
    public Map<String, String> getLocation(String id) {
    	for (int i = 1; i < stations.size(); i++) {
    		Map<String, String> station = stations.get(i);
    		if (station.get("id").equals(id)) return station;
    	}
    	return null;
    }

    public boolean hasMultipleLocations() { return (stations.size() > 1); }
    
    public boolean isLocationSet() {
		Settings settings = ListenMainApplication.getInstance().locationSettings;
		// True when there is nothing to choose (only the root, or an empty list) or when the
		// location settings already hold the root id.
		return (stations.size() <= 1) || settings.contains(getRootAttribute("id"));
    }

    public String getId() { return getAttribute("id"); }

    public String getAppId() { return getAttribute("app"); }

    public String getName() { return getAttribute("name"); }

    public String getDescription() { return getAttribute("description"); }

    /**
     * Accepts only seven-character values starting with "#", such as "#1A2B3C"; "#FFF", "1A2B3C"
     * or a missing value all give "#000000".
     */
    public String getColor() { String color=getAttribute("color"); return color == null || !color.startsWith("#") || color.length() != 7 ? "#000000" : getAttribute("color"); }

    public String getHqUrl() { return getAttribute("highQualityStreamUrl"); }

    public String getLqUrl() { return getAttribute("lowQualityStreamUrl"); }

    public String getHLSHqUrl() { return getAttribute("highQualityHLSStreamUrl"); }

    public String getHLSLqUrl() { return getAttribute("lowQualityHLSStreamUrl"); }

    public String getPremiumHqUrl() { return getAttribute("highQualityPremiumStreamUrl"); }

    public String getPremiumLqUrl() { return getAttribute("lowQualityPremiumStreamUrl"); }

    public String getPremiumHLSHqUrl() { return getAttribute("highQualityHLSPremiumStreamUrl"); }

    public String getPremiumHLSLqUrl() { return getAttribute("lowQualityHLSPremiumStreamUrl"); }

    /**
     * Both links must be present and start with "http"; one valid link alone gives false.
     */
    public boolean hasHLSUrls() {
        return getAttribute("lowQualityHLSStreamUrl") != null &&
                getAttribute("highQualityHLSStreamUrl") != null &&
                getAttribute("lowQualityHLSStreamUrl").startsWith("http") &&
                getAttribute("highQualityHLSStreamUrl").startsWith("http");
    }

    public boolean hasPremiumUrls() {
        return getAttribute("lowQualityPremiumStreamUrl") != null &&
                getAttribute("highQualityPremiumStreamUrl") != null &&
                getAttribute("lowQualityPremiumStreamUrl").startsWith("http") &&
                getAttribute("highQualityPremiumStreamUrl").startsWith("http");
    }

    public boolean hasPremiumHLSUrls() {
        return getAttribute("lowQualityHLSPremiumStreamUrl") != null &&
                getAttribute("highQualityHLSPremiumStreamUrl") != null &&
                getAttribute("lowQualityHLSPremiumStreamUrl").startsWith("http") &&
                getAttribute("highQualityHLSPremiumStreamUrl").startsWith("http");
    }

    /**
     * These derive device-specific links by swapping the "BMUK_Android" marker inside the current
     * entry's stream URL; a URL without that marker comes back unchanged.
     */
    public String getHqChromecastUrl() { return getAttribute("highQualityStreamUrl").replace("BMUK_Android", "BMUK_Chromecast"); }

    public String getLqChromecastUrl() { return getAttribute("lowQualityStreamUrl").replace("BMUK_Android", "BMUK_Chromecast"); }

    public String getLqAndroidAuto() { return getAttribute("lowQualityStreamUrl").replace("BMUK_Android", "BMUK_AndroidAuto"); }

    public String getHqAndroidAuto() { return getAttribute("highQualityStreamUrl").replace("BMUK_Android", "BMUK_AndroidAuto"); }

    /**
     * The current entry's value is used only when it starts with "http"; otherwise the root's
     * value is returned, which may itself be null.
     */
    private String getUrl(String attribute) {
        String url = getAttribute(attribute);
        return ((url != null) && url.startsWith("http")) ? url : getRootAttribute(attribute);
    }

    public String getLogoUrl()        { return getUrl("listenbar"); }

    public String getLockscreenUrl()  { return getUrl("lockscreenUrl"); }

    public String getHeroUrl()        { return getUrl("hero"); }

    public String getSplashLogoUrl()  { return getUrl("splashLogoUrl"); }

    public String getHeaderLogoUrl()  { return getUrl("headerWhiteLogo"); }

    public String getTermsUrl()       { return getUrl("termsUrl"); }

    public String getPrivacyUrl()     { return getUrl("privacyUrl"); }

    public String getNielsenVcid()     { return getAttribute("stationNielsenVcid"); }

    public String getStudioEmail()    { return getAttribute("studioEmail"); }

    /**
     * Only the exact value "yes" counts; "Yes" or a missing attribute give false.
     */
    public boolean isLoginRequired()   { String loginRequired=getAttribute("loginRequired"); return loginRequired == null ? false : loginRequired.equals("yes"); }

    public String getLoginMessage()    { return getAttribute("loginMessage"); }

    /**
     * Reads the root entry, not the current station, and only the value "1" counts as featured.
     */
    public boolean isFeatured() { String featured=getRootAttribute("stationFeatured"); return featured == null ? false : featured.equals("1"); }
    
    public boolean isFeatured(String appId) {
    	// Featured only when appId matches the current entry's app attribute and the root is
    	// featured; a null appId gives false.
    	return ((appId != null) && appId.equals(getAppId())) ? isFeatured() : false;
    }

    public boolean isHLS() {
        String lqUrl = getAttribute("lowQualityHLSStreamUrl");
        String hqUrl = getAttribute("highQualityHLSStreamUrl");
        return (lqUrl != null && lqUrl.startsWith("http") && hqUrl != null && hqUrl.startsWith("http"));
    }

    public boolean isPremiumHLS() {
        String lqUrl = getAttribute("lowQualityHLSPremiumStreamUrl");
        String hqUrl = getAttribute("highQualityHLSPremiumStreamUrl");
        return (lqUrl != null && lqUrl.startsWith("http") && hqUrl != null && hqUrl.startsWith("http"));
    }

    @Override
    public String toString() {
    	return "StationItem{id=" + getId() + ", name=" + getName() + "}";
    }
}
