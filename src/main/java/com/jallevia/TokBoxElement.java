package com.jallevia;

import com.google.gson.Gson;

/**
 * Describes one call. It travels between Call, the call screen and the call receivers as the JSON
 * of toString() under the "TOKBOX_ELEMENT" extra, and is read back with fromString().
 */
public class TokBoxElement {

    /**
     * How long the call screen rings before giving up, in milliseconds.
     */
    public long callingTimeout;

    /**
     * True on the side that started the call.
     */
    public boolean isCaller;

    /**
     * Display name of the other side.
     */
    public String name;

    /**
     * "VIDEO_CALL", or anything else for an audio call.
     */
    public String type;

    /**
     * Photo URL of the other side.
     */
    public String photo;

    public String API_KEY;

    public String TOKEN;

    public String SESSION_ID;

    /**
     * The call's CallLog as JSON.
     */
    public String extras;

    public static TokBoxElement fromString(String json) {
        return new Gson().fromJson(json, TokBoxElement.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
