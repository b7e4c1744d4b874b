/*
 * Stand-in for the OpenTok SDK: an error reported to a listener. The stand-in session reports
 * none.
 */
package com.opentok.android;

public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
