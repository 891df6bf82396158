/*
 * Robolectric tests drive NoiseCancellationAudioDevice the way the media engine would, through its
 * init, start and stop callbacks, with an AudioDeviceContext that records captured buffers and
 * supplies bytes to play. Capture is fed either from shadowed AudioRecord reads of one fixed noisy
 * tone or from a caller's capturer that writes slices of that tone. Playback is observed through a
 * ShadowAudioTrack listener or through a caller's renderer reading from the context. Every check
 * compares output against prefixes of the same signal, so passthrough must match it byte for byte
 * and processing must change it.
 */
package com.twilio.video

import android.media.AudioRecord
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Random
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class NoiseCancellationAudioDeviceTest {
    /**
     * Expected size of every buffer the device hands the engine: 882 bytes are 441 16-bit mono
     * samples, which is 10 ms of the 44.1 kHz signal.
     */
    private val frame = 882
    private val context = RuntimeEnvironment.getApplication()

    /** One second of a 440 Hz tone under white noise, 16-bit little-endian mono at 44.1 kHz. */
    private val signal = ByteArray(88200).also {
        // A fixed seed makes the noise, and so every expected prefix, the same on each run.
        val random = Random(1)
        for (i in 0 until it.size / 2) {
            // The tone peaks at 8000 and the noise spans -3000 to 2999, so each sample fits in 16
            // bits; at i = 0 the sine is 0 and only the noise term is left.
            val sample = (8000 * sin(2 * Math.PI * 440 * i / 44100) + random.nextInt(6000) - 3000).toInt()
            // Low byte first, then the high byte, which gives little-endian order.
            it[2 * i] = sample.toByte()
            it[2 * i + 1] = (sample shr 8).toByte()
        }
    }

    /**
     * Only engineAudioIsPlayedInOrder registers this listener; both its writes and the test's
     * reads lock on played.
     */
    private val audioDataListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
        synchronized(played) { played.write(bytes) }
    }
    private val played = ByteArrayOutputStream()

    @After
    fun removeListener() {
        // The listener is added through a static ShadowAudioTrack method, so it is removed after
        // each test.
        ShadowAudioTrack.removeAudioDataListener(audioDataListener)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 5 ms and fails with "timed out" if the condition is still false after 10
        // seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    private fun joined(frames: List<ByteArray>): ByteArray =
        ByteArrayOutputStream().also { out -> frames.forEach { out.write(it) } }.toByteArray()

    /** Captures from the microphone, fed the signal, until the engine has the given frames. */
    private fun captureFromMicrophone(device: NoiseCancellationAudioDevice, frames: Int): List<ByteArray> {
        // Counts the bytes handed out so far; the modulo below wraps reads around the one-second
        // signal, so capture can run past its end.
        var offset = 0
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                repeat(sizeInBytes) { buffer.put(signal[(offset + it) % signal.size]) }
                offset += sizeInBytes
                return sizeInBytes
            }
        }
        // Every AudioRecord the device opens reads from this source.
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> source }
        // Empty render data, because only the capture side is used.
        val engine = AudioDeviceContext(ByteArray(0))
        assertTrue(device.onInitCapturer())
        assertTrue(device.onStartCapturing(engine))
        // Capture runs by itself, so the test polls; more buffers can arrive before the stop,
        // hence take(frames).
        waitFor { engine.capturedData.size >= frames }
        device.onStopCapturing()
        return engine.capturedData.take(frames)
    }

    /** Runs a caller's capturer that writes the signal in buffers of the given sizes. */
    private fun captureWithCaller(sizes: List<Int>, configure: (NoiseCancellationAudioDevice) -> Unit = {}): ByteArray {
        val device = NoiseCancellationAudioDevice(context, { capturerContext, _ ->
            object : AudioIORunnable {
                override fun run() {
                    var offset = 0
                    for (size in sizes) {
                        // wrap followed by slice gives a buffer of exactly size bytes starting at
                        // offset, so consecutive sizes replay the signal with no gaps.
                        capturerContext.write(ByteBuffer.wrap(signal, offset, size).slice())
                        offset += size
                    }
                }

                override fun stop() {}
            }
        })
        configure(device)
        val engine = AudioDeviceContext(ByteArray(0))
        device.onInitCapturer()
        device.onStartCapturing(engine)
        // Stop follows start at once and the data is read right after, so these checks rely on
        // every write from run having reached the engine by the time onStopCapturing returns.
        device.onStopCapturing()
        // Each buffer must be a whole frame, however the caller sized its writes.
        assertTrue(engine.capturedData.all { it.size == frame })
        return joined(engine.capturedData)
    }

    @Test
    fun capturedMicrophoneAudioReachesTheEngineDenoisedInWholeFrames() {
        val captured = captureFromMicrophone(NoiseCancellationAudioDevice(context), 50)

        assertTrue(captured.all { it.size == frame })
        // Output that differs from the raw prefix shows the processor altered the audio.
        assertFalse(joined(captured).contentEquals(signal.copyOf(50 * frame)))
    }

    @Test
    fun pausedProcessingPassesMicrophoneAudioThroughUntouched() {
        val device = NoiseCancellationAudioDevice(context)
        // Set before capture starts; while paused, the engine must get the microphone bytes
        // unchanged but still cut into frames.
        device.pausedProcessing = true

        val captured = captureFromMicrophone(device, 50)

        assertTrue(captured.all { it.size == frame })
        assertArrayEquals(signal.copyOf(50 * frame), joined(captured))
    }

    @Test
    fun engineAudioIsPlayedInOrder() {
        ShadowAudioTrack.addAudioDataListener(audioDataListener)
        val device = NoiseCancellationAudioDevice(context)
        assertTrue(device.onInitRenderer())
        assertTrue(device.onStartRendering(AudioDeviceContext(signal)))
        // Waits until at least the full second has been played; copyOf below cuts off anything
        // played beyond it.
        waitFor { synchronized(played) { played.size() } >= signal.size }
        device.onStopRendering()

        assertArrayEquals(signal, synchronized(played) { played.toByteArray() }.copyOf(signal.size))
    }

    @Test
    fun callersCapturerIsRechunkedIntoWholeFramesKeepingTheTail() {
        // An exact multiple, below one frame, between one and two, then the rest of five frames.
        val captured = captureWithCaller(listOf(2 * frame, 500, 1300, 846)) { it.pausedProcessing = true }

        // Trace: 1764 bytes give two frames; 500 is held; 500 + 1300 = 1800 gives two frames and
        // keeps 36; 36 + 846 = 882 gives the fifth.
        assertArrayEquals(signal.copyOf(5 * frame), captured)
        // Without the last write the 36-byte tail never reaches the engine, so only four frames
        // arrive.
        assertArrayEquals(signal.copyOf(4 * frame), captureWithCaller(listOf(2 * frame, 500, 1300)) {
            it.pausedProcessing = true
        })
    }

    @Test
    fun callersRendererReadsTheEngineAudioInOrder() {
        val read = ByteArrayOutputStream()
        val device = NoiseCancellationAudioDevice(context, rendererFactory = { rendererContext, _ ->
            object : AudioIORunnable {
                override fun run() {
                    // Sizes that are not frame multiples total 3982 bytes; each read must fill its
                    // whole buffer, in signal order.
                    for (size in listOf(100, 1000, 2000, frame)) {
                        val buffer = ByteBuffer.allocate(size)
                        assertEquals(size, rendererContext.read(buffer))
                        read.write(buffer.array())
                    }
                }

                override fun stop() {}
            }
        })
        device.onInitRenderer()
        device.onStartRendering(AudioDeviceContext(signal))
        device.onStopRendering()

        assertArrayEquals(signal.copyOf(3982), read.toByteArray())
    }

    @Test
    fun failedSupportCheckTurnsProcessingOff() {
        var askedFor: String? = null
        // The check records the name it is asked about and refuses, after which the device must
        // report unsupported and switch processing off.
        val captured = captureWithCaller(listOf(4 * frame + 1)) { device ->
            assertFalse(device.checkSupported { name -> askedFor = name; false })
            assertFalse(device.enabled)
        }

        assertEquals("krisp", askedFor)
        assertEquals("krisp", NoiseCancellationAudioDevice(context).externalAudioProcessorName)
        // 3529 bytes give four frames, passed through unchanged, with the 1-byte tail held back.
        assertArrayEquals(signal.copyOf(4 * frame), captured)
        // The same writes with no check applied come out different, showing that processing is on
        // by default.
        assertFalse(captureWithCaller(listOf(4 * frame + 1)).contentEquals(captured))
    }

    @Test
    fun capturerStartsOnlyAfterInitAndOnlyOnce() {
        // Counts how many times the device asks the factory for a capturer.
        var built = 0
        val device = NoiseCancellationAudioDevice(context, { _, _ ->
            built++
            object : AudioIORunnable {
                // Volatile so that the loop in run sees the stop call made from the test thread.
                @Volatile private var running = true
                override fun run() {
                    while (running) Thread.sleep(1)
                }

                override fun stop() {
                    running = false
                }
            }
        })
        val engine = AudioDeviceContext(ByteArray(0))

        // A start before onInitCapturer is refused.
        assertFalse(device.onStartCapturing(engine))
        assertTrue(device.onInitCapturer())
        assertTrue(device.onStartCapturing(engine))
        // A second start while running succeeds without building another capturer.
        assertTrue(device.onStartCapturing(engine))
        assertEquals(1, built)
        assertTrue(device.onStopCapturing())
        // After a stop, start works again without a new init and builds a fresh capturer.
        assertTrue(device.onStartCapturing(engine))
        assertEquals(2, built)
        device.onStopCapturing()
    }
}
