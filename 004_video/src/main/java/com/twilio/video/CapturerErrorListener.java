/*
 * Callback interface whose single method, onError, receives a CapturerException.
 */
package com.twilio.video;

public interface CapturerErrorListener {
    void onError(CapturerException exception);
}
