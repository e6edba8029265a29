package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.JSONFeed;

import org.json.JSONObject;

/**
 * The texts of the premium offer (PremiumInfoItem, as JSON). Until they have loaded, the item's
 * texts are empty.
 */
public class PremiumInfoFeed extends JSONFeed {

    private volatile PremiumInfoItem premiumInfoItem = new PremiumInfoItem();

    @Override
    public void parseData(JSONObject data) {
        premiumInfoItem = new Gson().fromJson(data.toString(), PremiumInfoItem.class);
        setChanged();
        notifyObservers(premiumInfoItem);
    }

    public PremiumInfoItem getPremiumInfoItem() {
        return premiumInfoItem;
    }
}
