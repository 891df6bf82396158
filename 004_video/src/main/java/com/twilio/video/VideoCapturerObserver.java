package com.twilio.video;

/**
 * Responsible for receiving updates from the corresponding {@link
 * com.twilio.video.VideoCapturer}.
 */
public interface VideoCapturerObserver {
    /**
     * Takes no values and only signals that the capture parameters changed.
     */
    void onCaptureParametersChanged();
}
