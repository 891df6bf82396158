/*
 * Holds a sample rate and a channel count fixed at construction; the constructor does no checking,
 * so any int, even zero or negative, is kept as given.
 */
package com.twilio.video;

/**
 * Sample rate and channel count of 16-bit PCM audio.
 */
public class AudioFormat {
    public static final int AUDIO_SAMPLE_MONO = 1;
    public static final int AUDIO_SAMPLE_STEREO = 2;

    private final int sampleRate;
    private final int channelCount;

    public AudioFormat(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
