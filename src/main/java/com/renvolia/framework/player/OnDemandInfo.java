package com.renvolia.framework.player;

/**
 * Saved listening progress of one on-demand item, in ms.
 */
public class OnDemandInfo {
    public int position;
    public int duration;

    @Override
    public String toString() {
        return "position: " + position + ", duration: " + duration;
    }
}
