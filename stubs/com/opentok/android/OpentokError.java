package com.opentok.android;

/**
 * Stand-in for the OpenTok SDK: an error reported to a listener. The stand-in session reports
 * none.
 */
public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
