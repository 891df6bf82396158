/*
 * Supplies an Android Context and accepts captured audio buffers through write, which returns an
 * Int.
 */
package com.twilio.video

import android.content.Context
import java.nio.ByteBuffer

interface AudioCapturerContext {
    fun context(): Context
    fun write(audioBuffer: ByteBuffer): Int
}
