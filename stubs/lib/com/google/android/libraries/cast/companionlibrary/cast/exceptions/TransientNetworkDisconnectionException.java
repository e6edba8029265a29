/*
 * Stand-in for the cast companion library's TransientNetworkDisconnectionException (the library is not served). Called members only.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {

    public TransientNetworkDisconnectionException(String message) {
        super(message);
    }
}
