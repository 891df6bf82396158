package com.twilio.video

/**
 * Callers get the capturer typed only as AudioIORunnable, not its nested type.
 */
fun DefaultCapturerFactory(
        audioContext: AudioCapturerContext, audioFormat: AudioFormat): AudioIORunnable =
    NoiseCancellationAudioDevice.DefaultCapturer(audioContext, audioFormat)

/**
 * Renderer counterpart of the capturer factory above.
 */
fun DefaultRendererFactory(
    audioContext: AudioRendererContext, audioFormat: AudioFormat): AudioIORunnable =
    NoiseCancellationAudioDevice.DefaultRenderer(audioContext, audioFormat)
