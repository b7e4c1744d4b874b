/*
 * Stand-in for the Google Play services library: the outcome of a call. Nothing here fails, so
 * none is ever made.
 */
package com.google.android.gms.common.api;

public final class Status {
}
