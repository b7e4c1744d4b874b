/*
 * Stand-in for the OpenTok SDK: the call's audio device. No sound is played here; choosing the
 * output is accepted and changes nothing.
 */
package com.opentok.android;

public class BaseAudioDevice {
    public enum OutputMode {
        SpeakerPhone,
        Handset
    }

    BaseAudioDevice() {
    }

    public boolean setOutputMode(OutputMode outputMode) {
        return true;
    }
}
