/*
 * Stand-in for the Facebook Login SDK: a failed log-in.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
