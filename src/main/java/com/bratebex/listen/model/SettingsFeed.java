package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import org.xml.sax.InputSource;

/**
 * Saves a user's account settings (the URL carries them); observers are told once the account
 * server has answered.
 */
public class SettingsFeed extends Feed {

    @Override
    public void parseData(InputSource data) {
        Log.d("parseData() - SettingsFeed");
        setChanged();
        notifyObservers();
    }
}
