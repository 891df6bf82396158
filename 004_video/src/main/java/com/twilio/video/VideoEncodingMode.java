package com.twilio.video;

/** Representing the encodings that Video supports. */
public enum VideoEncodingMode {
    /**
     * AUTO is the only mode, so every value of this type is AUTO.
     */
    AUTO,
}
