/*
 * Stand-in for the OpenTok SDK: hands out the one audio device.
 */
package com.opentok.android;

public final class AudioDeviceManager {
    private static final BaseAudioDevice AUDIO_DEVICE = new BaseAudioDevice();

    private AudioDeviceManager() {
    }

    public static BaseAudioDevice getAudioDevice() {
        return AUDIO_DEVICE;
    }
}
