package com.twilio.video

/**
 * Adds stop to Runnable, so running work can be ended by callers.
 */
internal interface AudioIORunnable : Runnable {
    fun stop()
}
