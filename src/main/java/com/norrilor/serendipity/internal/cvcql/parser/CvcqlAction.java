package com.norrilor.serendipity.internal.cvcql.parser;

/**
 * An action of a CVCQL rule.
 */
public final class CvcqlAction {

    /**
     * When an action applies: as a notification, or while driving.
     */
    public enum Type {
        NOTIFICATION,
        DRIVING
    }
}
