package com.twilio.video;

/**
 * A format in which a {@link VideoCapturer} delivers frames.
 */
public class VideoFormat {}
