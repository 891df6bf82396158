/*
 * Supplies an Android Context and serves audio for rendering through read, which returns an Int.
 */
package com.twilio.video

import android.content.Context
import java.nio.ByteBuffer

interface AudioRendererContext {
    fun context(): Context
    fun read(audioBuffer: ByteBuffer): Int
}
