/*
 * Declares the name, enabled flag and support check an external audio processor reports.
 */
package com.twilio.video;

interface ExternalAudioProcessor {

    String getExternalAudioProcessorName();
    boolean getEnabled();
    boolean checkSupported(AudioProcessorSupportCheck supportCheck);
}
