/*
 * Parses an XML document in which each child element of the root is a scope. Each scope becomes a
 * map from attribute name to value, keyed by the element name. The whole table is swapped in only
 * after parsing succeeds, and getValue then reads single values from it.
 */
package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The remote config shared by the apps: one element per scope ("all" or an app's base id), its
 * attributes the values.
 */
public class GlobalConfigFeed extends Feed {

    private volatile Hashtable<String, Hashtable<String, String>> scopes = new Hashtable<>();

    @Override
    public void parseData(InputSource data) {
        try {
            Hashtable<String, Hashtable<String, String>> parsed = new Hashtable<>();
            NodeList nodes = builder.parse(data).getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Text and comment nodes between the elements are skipped.
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element scope = (Element) nodes.item(i);
                    Hashtable<String, String> values = new Hashtable<>();
                    NamedNodeMap attributes = scope.getAttributes();
                    for (int a = 0; a < attributes.getLength(); a++) {
                        values.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
                    }
                    // A repeated element name replaces the earlier scope of that name.
                    parsed.put(scope.getNodeName(), values);
                }
            }
            // Assigning the volatile field once means getValue reads either the old table or the
            // new one, never a half-built one.
            scopes = parsed;
            setChanged();
            notifyObservers(scopes);
        } catch (Exception e) {
            // On a parse error the old table stays in place, and observers get the exception
            // instead of the table.
            Log.e("GlobalConfigFeed: " + e.getMessage());
            setChanged();
            notifyObservers(e);
        }
    }

    /**
     * Null when the scope or the key is absent.
     */
    public String getValue(String scope, String key) {
        Hashtable<String, String> values = scopes.get(scope);
        return values != null ? values.get(key) : null;
    }
}
