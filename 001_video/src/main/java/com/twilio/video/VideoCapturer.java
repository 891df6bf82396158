package com.twilio.video;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The VideoCapturer interface
 */
public interface VideoCapturer {
    /**
     * Property specifying that the {@linkplain VideoCapturer} virtualizes real-time screen content
     */
    boolean isScreencast();

    /**
     * Get supported formats for capturer.
     * @return supported formats
     */
    @NonNull
    List<VideoFormat> getSupportedFormats();

    /**
     * Starts capturing in selected format.
     * @param format format in which capturer should deliver frames
     * @param listener event listener
     */
    void startCapture(@NonNull VideoFormat format,
                         @NonNull Listener listener);

    /**
     * Stops capturing frames.
     * Capturer should be in this state right after creation and can return to it after calling
     * {@linkplain VideoCapturer#stopCapture}
     */
    void stopCapture();

    /**
     * The listener that clients should implement to receive events from the VideoCapturer
     */
    interface Listener {
        /**
         * Callback of starting capturer.
         * @param success is true in case of successful start capturing of capturer
         */
        void onCapturerStarted(boolean success);

        /**
         * This method is called when capturer has a new frame
         */
        void onFrameCaptured(@NonNull VideoFrame videoFrame);
    }
}
