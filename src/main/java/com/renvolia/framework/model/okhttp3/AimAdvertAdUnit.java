package com.renvolia.framework.model.okhttp3;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad unit of the advert feed, with its adverts.
 */
public class AimAdvertAdUnit {

    private ArrayList<AimAdvert> adverts = new ArrayList<>();

    /**
     * Throws when the unit has no "adverts" array.
     */
    public AimAdvertAdUnit(JSONObject adUnitObject) throws JSONException {
        JSONArray advertsArray = adUnitObject.getJSONArray("adverts");
        for (int i = 0; i < advertsArray.length(); i++)
            adverts.add(new AimAdvert(advertsArray.getJSONObject(i)));
    }

    public ArrayList<AimAdvert> getAdverts() {
        return adverts;
    }
}
