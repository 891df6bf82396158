package com.twilio.video;

/**
 * An error reported by a capturer to its {@link CapturerErrorListener}.
 */
public class CapturerException extends Exception {}
