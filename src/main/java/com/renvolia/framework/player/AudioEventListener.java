/*
 * Receives each AudioEvent a player fires on a state change.
 */
package com.renvolia.framework.player;

import java.util.EventListener;

public interface AudioEventListener extends EventListener {
    void audioEventReceived(AudioEvent event);
}
