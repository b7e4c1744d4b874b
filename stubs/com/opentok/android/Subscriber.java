/*
 * Stand-in for the OpenTok SDK: what shows the other side's stream. No media arrives here; its
 * view is an empty black area.
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Subscriber {
    private final View view;

    private Subscriber(Context context) {
        view = new View(context);
        view.setBackgroundColor(Color.BLACK);
    }

    public static class Builder {
        private final Context context;

        /**
         * The stream is accepted; it carries nothing to show.
         */
        public Builder(Context context, Stream stream) {
            this.context = context;
        }

        public Subscriber build() {
            return new Subscriber(context);
        }
    }

    /**
     * Accepted; there is no video either way.
     */
    public void setSubscribeToVideo(boolean subscribeToVideo) {
    }

    public View getView() {
        return view;
    }
}
