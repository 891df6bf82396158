package com.twilio.video;

/**
 * Supplied by the host: tells whether an external audio processor of the given name may be used.
 */
public interface AudioProcessorSupportCheck {
    boolean isAudioProcessorSupported(String name);
}
