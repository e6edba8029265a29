/*
 * Receives a pre-roll's progress as a percent.
 */
package com.renvolia.framework.player;

public interface PreRollListener {
    void setProgressPercent(int percent);
}
