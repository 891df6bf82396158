/*
 * A Runnable for audio work that callers can also halt through stop.
 */
package com.twilio.video

interface AudioIORunnable : Runnable {
    fun stop()
}
