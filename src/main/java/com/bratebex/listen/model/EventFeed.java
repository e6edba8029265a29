/*
 * Parses an event XML response into a DOM and, when its root element is instream, builds an
 * EventItem from that root. The item's fullscreenhtml value is then passed to the feed's
 * observers. Parse and I/O failures are only logged, so observers hear nothing.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EventFeed extends Feed {
	
    private ListenMainApplication app = ListenMainApplication.getInstance();
    
    public EventFeed() {
        
    }

    @Override
    public void parseData(InputSource data) {
        Log.d("PRE parseData()");
        try {
            // EventItems
            Element root = this.builder.parse(data).getDocumentElement();

            // The root name is compared ignoring case, so Instream or INSTREAM also match; any
            // other root is dropped without a notification.
            if (root.getNodeName().equalsIgnoreCase("instream")) {
                Log.d("PRE root.getNodeName().equalsIgnoreCase(\"instream\")");
                EventItem eventItem = new EventItem();
                eventItem.populate(root);
                // setChanged comes first because, in the Observable pattern these calls follow,
                // notifyObservers delivers nothing unless the object is marked changed.
                setChanged();
                notifyObservers(eventItem.fullscreenhtml);
            }
        } catch (SAXException e) {
            Log.e(e.getMessage());
        } catch (IOException e) {
            Log.e(e.getMessage());
        }
    }
}
// EOF
