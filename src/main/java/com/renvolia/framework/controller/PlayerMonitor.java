package com.renvolia.framework.controller;

import java.util.Observable;

/**
 * Tells its observers the player's state (StreamingApplication.PlayerState) and its errors
 * (Exception)
 */
public class PlayerMonitor extends Observable {

    public void post(Object data) {
        setChanged();
        notifyObservers(data);
    }
}
