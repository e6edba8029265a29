/*
 * Stand-in for the cast companion library's NoConnectionException (the library is not served). Called members only.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

    public NoConnectionException(String message) {
        super(message);
    }
}
