/*
 * Stand-in for the OpenTok SDK: what publishes this side's camera and microphone. Nothing is
 * captured here; its view is an empty black area.
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class PublisherKit {
    private final View view;
    PublisherListener publisherListener;

    PublisherKit(Context context) {
        view = new View(context);
        view.setBackgroundColor(Color.BLACK);
    }

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError opentokError);
    }

    public void setPublisherListener(PublisherListener publisherListener) {
        this.publisherListener = publisherListener;
    }

    public View getView() {
        return view;
    }
}
