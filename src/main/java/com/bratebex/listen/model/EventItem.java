package com.bratebex.listen.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One in-stream event of the event feed: the full-screen page (HTML) shown while the ad plays.
 */
public class EventItem {

    public String fullscreenhtml = null;

    /**
     * Reads the text of the root's fullscreenhtml element; without one it stays null.
     */
    public void populate(Element root) {
        NodeList nodes = root.getElementsByTagName("fullscreenhtml");
        if (nodes.getLength() > 0) {
            fullscreenhtml = nodes.item(0).getTextContent();
        }
    }
}
