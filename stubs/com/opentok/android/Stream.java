/*
 * Stand-in for the OpenTok SDK: a stream published into a Session, which carries no media here.
 */
package com.opentok.android;

import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    final PublisherKit publisher;

    Stream(PublisherKit publisher) {
        this.publisher = publisher;
    }

    @Override
    public String toString() {
        return "Stream " + streamId;
    }
}
