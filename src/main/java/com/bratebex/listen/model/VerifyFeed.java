package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Asks the account server whether an e-mail address has an account. Observers get a Boolean:
 * true when it has (log in with a password), false when it has not (set up an account).
 */
public class VerifyFeed extends Feed {

    @Override
    public void parseData(InputSource data) {
        Log.d("parseData() - VerifyFeed");
        Boolean registered = null;
        try {
            // <verify registered="true"/>
            Element root = this.builder.parse(data).getDocumentElement();
            registered = Boolean.valueOf(root.getAttribute("registered"));
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
        setChanged();
        notifyObservers(registered);
    }
}
