package com.twilio.video;

import java.nio.ByteBuffer;

/**
 * Captures and renders audio for the media engine, which drives it through these callbacks.
 */
public interface AudioDevice {
    AudioFormat getCapturerFormat();

    boolean onInitCapturer();

    boolean onStartCapturing(AudioDeviceContext audioDeviceContext);

    boolean onStopCapturing();

    AudioFormat getRendererFormat();

    boolean onInitRenderer();

    boolean onStartRendering(AudioDeviceContext audioDeviceContext);

    boolean onStopRendering();

    /**
     * Hands the remaining bytes of a captured buffer to the engine.
     */
    static void audioDeviceWriteCaptureData(AudioDeviceContext audioDeviceContext,
                                            ByteBuffer audioSample) {
        audioDeviceContext.writeCaptureData(audioSample);
    }

    /**
     * Fills the buffer from its position to its limit with the engine's audio to play out.
     */
    static void audioDeviceReadRenderData(AudioDeviceContext audioDeviceContext,
                                          ByteBuffer audioSample) {
        audioDeviceContext.readRenderData(audioSample);
    }
}
