package com.facebook;

/**
 * Stand-in for the Facebook Login SDK: a failed log-in.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
