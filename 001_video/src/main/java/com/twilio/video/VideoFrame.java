package com.twilio.video;

/**
 * A frame delivered by a {@link VideoCapturer}.
 */
public class VideoFrame {}
