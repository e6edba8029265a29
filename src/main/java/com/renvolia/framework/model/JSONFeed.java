package com.renvolia.framework.model;

import com.renvolia.framework.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * A feed whose data is one JSON object. Subclasses read it in parseData(JSONObject).
 */
@Deprecated
public class JSONFeed extends Feed {

    @Override
    public void parseData(InputSource inputSource) {
        try {
            parseData(new JSONObject(getTextFromStream(inputSource.getByteStream())));
        } catch (JSONException e) {
            Log.e("JSONException: " + e.getMessage());
        }
    }

    /**
     * Override to read the data
     */
    public void parseData(JSONObject data) {
    }
}
