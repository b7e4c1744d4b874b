/*
 * Stand-in for the OpenTok SDK: a stream published into a Session, which carries no media here.
 */
package com.opentok.android;

public class Stream {
    final PublisherKit publisher;

    Stream(PublisherKit publisher) {
        this.publisher = publisher;
    }
}
