package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import org.xml.sax.InputSource;

import java.io.InputStreamReader;

/**
 * The user's premium status, as JSON {"isPremium": ..., "isLapsed": ...}, asked for with the
 * session's Authorization header. Observers are told with the item once it is parsed.
 */
public class PremiumStatusFeed extends Feed {

    private volatile PremiumStatusItem premiumStatusItem = null;

    @Override
    public void startFeed() {
        HttpUtils.setAuthorization(this);
        super.startFeed();
    }

    @Override
    public void parseData(InputSource data) {
        try {
            PremiumStatusItem item = new Gson().fromJson(new InputStreamReader(data.getByteStream(), "UTF-8"), PremiumStatusItem.class);
            if (item != null) {
                premiumStatusItem = item;
                setChanged();
                notifyObservers(item);
            }
        } catch (Exception e) {
            Log.e("PremiumStatusFeed: " + e.getMessage());
        }
    }

    /**
     * Null until the status has been loaded once.
     */
    public PremiumStatusItem getPremiumStatusItem() {
        return premiumStatusItem;
    }
}
