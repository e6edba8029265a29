package com.norrilor.serendipity.api;

/**
 * Told the result of a call such as {@link Serendipity#notifyConsumption}.
 */
public interface SerendipityListener {

    /**
     * The server has the data.
     */
    void onSuccess();

    /**
     * The data was not sent now; it is kept and sent with a later sync.
     */
    void onFailure();
}
