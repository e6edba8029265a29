package com.renvolia.framework.model.okhttp3;

import com.renvolia.framework.utils.Log;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed whose body is a JSON object
 */
public class JSONFeed extends Feed {

    @Override
    public void parseData(InputStream inputStream) {
        try {
            parseData(new JSONObject(getTextFromStream(inputStream)));
        } catch (JSONException e) {
            Log.e("JSONException: " + e.getMessage() + " URL: " + url);
        }
    }

    /**
     * Allows override for parsing the JSON data
     */
    public void parseData(JSONObject data) {
    }
}
