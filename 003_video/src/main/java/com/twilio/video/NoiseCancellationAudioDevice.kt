/*
 * Connects the platform microphone and speaker to the AudioDevice data calls and runs microphone
 * audio through a noise cancellation processor before handing it on. The SDK drives it through the
 * init, start and stop callbacks. Each start builds an AudioContext around the shared
 * audioProcessor and the given AudioDeviceContext, passes it to a factory-made runnable, and runs
 * that runnable on its own thread until stop raises the runnable's exit flag and the thread is
 * joined. On capture, AudioContext cuts buffers of any size into 10 ms frames, processes each one
 * and writes the result with audioDeviceWriteCaptureData. On render, it pulls 10 ms frames with
 * audioDeviceReadRenderData and repacks them to the size the player asks for.
 */
package com.twilio.video

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Process
import android.util.Log
import androidx.annotation.VisibleForTesting
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import android.media.AudioFormat as AndroidAudioFormat

/**
 * AudioDevice implementation responsible for configuring local audio tracks
 * to apply Krisp noise cancellation to micrphone audio.
 *
 * Whether Krisp noise cancellation is supported is checked through checkSupported(...),
 * which enables the processor accordingly. Processing can be paused and resumed
 * through pausedProcessing.
 *
 * Capturing and rendering are delegated to the runnables built by the optional
 * capturer and renderer factories.
 */
class NoiseCancellationAudioDevice constructor(
  private val context: Context,
  private val capturerFactory: (AudioCapturerContext, AudioFormat) -> AudioIORunnable = ::DefaultCapturerFactory,
  private val rendererFactory: (AudioRendererContext, AudioFormat) -> AudioIORunnable = ::DefaultRendererFactory,
) : AudioDevice, ExternalAudioProcessor {

    /**
     * Audio format used for capturing, rendering and noise cancellation processing. It is also
     * passed to the capturer and renderer factories.
     */
    companion object {
        const val LOG_TAG = "NoiseCancelAudioPlugin"

        /**
         * Mono 16-bit PCM at 44100 Hz, so one 10 ms frame is 44100 * 1 * 2 / 100 = 882 bytes, the
         * frame size AudioContext works in.
         */
        val defaultFormat = AudioFormat(
            44100,
            AudioFormat.AUDIO_SAMPLE_MONO
        )
    }

    /**
     * Returned as this processor's name and passed to the support check in checkSupported.
     */
    private val externalAudioProcessorName = "krisp"

    /**
     * Set by the init callbacks and never cleared in this class; the start callbacks create
     * nothing until the matching flag is true.
     */
    private var capturerInitalized = false
    private var rendererInitalized = false
    private var activeCapturer: AudioIORunnable? = null
    private var activeRenderer: AudioIORunnable? = null
    private var capturerThread: Thread? = null
    private var rendererThread: Thread? = null
    /**
     * Shared by every AudioContext this device creates, so pausing or disabling it affects capture
     * that is already running.
     */
    private var audioProcessor: KrispAudioProcessor = KrispAudioProcessor(context)

    /**
     * Delegates to the processor and holds no state of its own.
     */
    var pausedProcessing: Boolean
        get() = audioProcessor.getPaused()
        set(paused) {
            audioProcessor.setPaused(paused)
        }

    override fun getExternalAudioProcessorName(): String {
        return externalAudioProcessorName
    }

    override fun checkSupported(verification: AudioProcessorSupportCheck): Boolean {
        // The processor is enabled only when the check reports this name as supported, and
        // disabled otherwise; the result is read back from the processor.
        audioProcessor.setEnabled(verification.isAudioProcessorSupported(externalAudioProcessorName))
        return audioProcessor.getEnabled()
    }

    override fun getEnabled(): Boolean {
        return audioProcessor.getEnabled()
    }

    /**
     * The audio format expected by the capturer
     *
     * @return expected audio format
     */
    override fun getCapturerFormat(): AudioFormat {
        return defaultFormat
    }

    /**
     * Notifies the AudioDevice that the capturer has been initialized. Any running
     * capturer is stopped so that a new one can be started.
     *
     * @return  true
     */
    override fun onInitCapturer(): Boolean {
        Log.d(LOG_TAG, "onInitCapturer() invoked")
        capturerInitalized = true
        // Stopping clears capturerThread, which onStartCapturing requires to be null before it
        // will build a new capturer.
        onStopCapturing()
        return true
    }

    /**
     * Notifies the AudioDevice that the capturer should be started. The capturer built
     * by the capturer factory runs on its own thread, and its data is passed through
     * the noise cancellation processor to AudioDevice.audioDeviceWriteCaptureData(...).
     *
     * @param audioDeviceContext the AudioDeviceContext
     */
    override fun onStartCapturing(audioDeviceContext: AudioDeviceContext): Boolean {
        Log.d(LOG_TAG, "onStartCapturing(...) invoked")
        // A second start while a capturer thread exists creates nothing and, by the return check
        // below, still reports success.
        if (capturerInitalized && capturerThread == null) {
            // Each start gets a new AudioContext, so bytes buffered by an earlier capturer are not
            // carried over.
            activeCapturer = capturerFactory(
                AudioContext(audioProcessor, audioDeviceContext, defaultFormat, context),
                defaultFormat
            )
            activeCapturer?.let {
                capturerThread = Thread(it, "KrispAudioCaptureThread")
                capturerThread?.start() ?: Log.e(LOG_TAG, "failed to construct capturer thread")
            } ?: Log.e(LOG_TAG, "CapturerFactory returned null, failed to construct capturer")
        }
        return (capturerInitalized && capturerThread != null && activeCapturer != null)
    }

    /**
     * Notifies the AudioDevice that the capturer should be stopped.
     */
    override fun onStopCapturing(): Boolean {
        Log.d(LOG_TAG, "onStopCapturing() invoked")
        // Nothing happens unless both a thread and a runnable are present; the call returns true
        // either way.
        capturerThread?.let { capturerThread ->
            activeCapturer?.let { currentCapturer ->
                activeCapturer = null
                // stop only raises the runnable's exit flag. It must come before join, since
                // otherwise the run loop never ends and join would block this caller forever.
                currentCapturer.stop()
                // join waits until run has left its loop and released the AudioRecord, so the
                // recorder is freed before a new capturer can start.
                capturerThread.join()
                activeCapturer = null
                this.capturerThread = null
            }
        }
        return true
    }

    /**
     * The audio format expected by the renderer.
     *
     * @return expected audio format
     */
    override fun getRendererFormat(): AudioFormat? {
        return defaultFormat
    }

    /**
     * Notifies the AudioDevice that the renderer has been initialized. Any running
     * renderer is stopped so that a new one can be started.
     *
     * @return true
     */
    override fun onInitRenderer(): Boolean {
        Log.d(LOG_TAG, "onInitRenderer() invoked")
        // Unlike onInitCapturer, the running renderer is stopped before the flag is set.
        onStopRendering()
        rendererInitalized = true
        return true
    }

    /**
     * Notifies the AudioDevice that the renderer should be started. The renderer built
     * by the renderer factory runs on its own thread and consumes the remote audio data.
     */
    override fun onStartRendering(audioDeviceContext: AudioDeviceContext): Boolean {
        Log.d(LOG_TAG, "onStartRendering(...) invoked")
        // Same guard as capture: a start while a renderer thread exists creates nothing and still
        // returns true.
        if (rendererInitalized && rendererThread == null) {
            activeRenderer = rendererFactory(
                AudioContext(audioProcessor, audioDeviceContext, defaultFormat, context),
                defaultFormat
            )
            activeRenderer?.let {
                rendererThread = Thread(it, "KrispAudioRendererThread")
                rendererThread?.start() ?: Log.e(LOG_TAG, "failed to construct renderer thread")
            } ?: Log.e(LOG_TAG, "RendererFactory returned null, failed to construct renderer")
        }
        return (rendererInitalized && rendererThread != null && activeRenderer != null)
    }

    /**
     * Notifies the AudioDevice that the renderer should be stopped.
     */
    override fun onStopRendering(): Boolean {
        Log.d(LOG_TAG, "onStopRendering() invoked")
        rendererThread?.let { renderThread ->
            activeRenderer?.let { renderer ->
                renderer.stop()
                // Blocks until the render loop exits and releases its AudioTrack; stop must be
                // called first or this never returns.
                renderThread.join()
                activeRenderer = null
                rendererThread = null
            }
        }
        return true
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun finalize() {
        // Runs when the garbage collector finalizes this object, not in the stop callbacks, so the
        // processor lasts across every capture session of this device.
        audioProcessor.release()
    }

    /**
     * Records from the default microphone source with AudioRecord and pushes each successful read
     * into the capturer context until stop is called or a read fails.
     */
    class DefaultCapturer constructor(
        private val audioDeviceCtx: AudioCapturerContext,
        private val format: AudioFormat = defaultFormat
    ) : AudioIORunnable {
        /**
         * Atomic because stop is called from another thread while run polls the flag on the
         * capture thread.
         */
        private var shouldExit = AtomicBoolean(false)

        @SuppressLint("MissingPermission")
        override fun run() {
            // Urgent audio priority keeps the blocking read loop from being starved by other
            // threads.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

            val audioEncoding = AndroidAudioFormat.ENCODING_PCM_16BIT
            // Channel counts other than mono or stereo fall back to mono and are logged.
            val channelConfig = when (format.channelCount) {
                AudioFormat.AUDIO_SAMPLE_MONO -> AndroidAudioFormat.CHANNEL_IN_MONO
                AudioFormat.AUDIO_SAMPLE_STEREO -> AndroidAudioFormat.CHANNEL_IN_STEREO
                else -> {
                    Log.e(
                        LOG_TAG,
                        "DefaultCapturer: Unsupported number of channels: ${format.channelCount}, defaulting to mono"
                    )
                    AndroidAudioFormat.CHANNEL_IN_MONO
                }
            }
            // The platform minimum for this rate and layout, which becomes the largest amount one
            // read can deliver.
            val audioTxBufferSize = AudioRecord.getMinBufferSize(
                format.sampleRate,
                channelConfig,
                audioEncoding
            )

            val audioInput = AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                format.sampleRate,
                channelConfig,
                audioEncoding,
                audioTxBufferSize
            )
            // Direct, as the ByteBuffer overload of AudioRecord.read requires.
            val audioTxBuffer = ByteBuffer.allocateDirect(audioTxBufferSize)

            audioInput.startRecording()

            while (!shouldExit.get()) {
                // Only the position is reset before each read; the limit stays at capacity.
                audioTxBuffer.rewind()
                val read = audioInput.read(audioTxBuffer, audioTxBuffer.capacity())
                // The three named errors and any other value at or below AudioRecord.ERROR end the
                // loop; zero or a positive byte count is forwarded.
                when (read) {
                    AudioRecord.ERROR_INVALID_OPERATION -> {
                        Log.e(LOG_TAG, "AudioRecord.read failed: ERROR_INVALID_OPERATION")
                        shouldExit.set(true)
                    }
                    AudioRecord.ERROR_BAD_VALUE -> {
                        Log.e(LOG_TAG, "AudioRecord.read failed: ERROR_BAD_VALUE")
                        shouldExit.set(true)
                    }
                    AudioRecord.ERROR_DEAD_OBJECT -> {
                        Log.e(LOG_TAG, "AudioRecord.read failed: ERROR_DEAD_OBJECT")
                        // Oops, the AudioRecord is dead and stopped, we should bail out
                        shouldExit.set(true)
                    }
                    in Int.MIN_VALUE..AudioRecord.ERROR -> {
                        Log.e(LOG_TAG, "AudioRecord.read failed: Unknown Error")
                        shouldExit.set(true)
                    }
                    else -> {
                        // The context advances this buffer's position as it consumes bytes, and
                        // the rewind at the top of the loop resets it.
                        audioDeviceCtx.write(audioTxBuffer)
                    }
                }
            }

            // Reached only after the loop exits, on stop or on an error, so the recorder is
            // stopped and released on the thread that used it.
            audioInput.stop()
            audioInput.release()
        }

        override fun stop() {
            Log.d(LOG_TAG, "DefaultCapturer::stop() invoked")
            shouldExit.set(true)
        }
    }

    /**
     * Plays remote audio on the voice call stream with AudioTrack, pulling each buffer from the
     * renderer context.
     */
    class DefaultRenderer constructor(
        private val audioDeviceCtx: AudioRendererContext,
        private val format: AudioFormat = defaultFormat
    ) : AudioIORunnable {
        private var shouldExit = AtomicBoolean(false)

        override fun run() {
            /*
             * Set the priority of the thread
             */
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

            val audioEncoding = AndroidAudioFormat.ENCODING_PCM_16BIT
            val channelConfig = when (format.channelCount) {
                AudioFormat.AUDIO_SAMPLE_MONO -> AndroidAudioFormat.CHANNEL_OUT_MONO
                AudioFormat.AUDIO_SAMPLE_STEREO -> AndroidAudioFormat.CHANNEL_OUT_STEREO
                else -> {
                    Log.e(
                        LOG_TAG,
                        "DefaultCapturer: Unsupported number of channels: ${format.channelCount}, defaulting to mono"
                    )
                    AndroidAudioFormat.CHANNEL_OUT_MONO
                }
            }

            Log.i(
                LOG_TAG,
                "sampleRate: ${format.sampleRate} channelConfig: $channelConfig audioEncoding $audioEncoding"
            )

            // Also the size of audioTxBuffer, so each write hands the track at least one 10 ms
            // frame.
            val txBufferSize = calcBufferSize(channelConfig, audioEncoding)

            val audioOutput = AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                format.sampleRate,
                channelConfig,
                audioEncoding,
                txBufferSize,
                AudioTrack.MODE_STREAM
            )

            val audioTxBuffer = ByteBuffer.allocateDirect(txBufferSize)

            audioOutput.play()

            while (!shouldExit.get()) {
                // read fills the buffer from the AudioDevice and flips it, so the write below
                // starts at position zero.
                audioDeviceCtx.read(audioTxBuffer)
                // WRITE_BLOCKING returns only once the data is queued, so this loop paces itself
                // to playback.
                val write = audioOutput.write(audioTxBuffer, audioTxBuffer.capacity(), AudioTrack.WRITE_BLOCKING)
                // Same error handling as the capturer: named errors or anything at or below
                // AudioTrack.ERROR stop the loop.
                when (write) {
                    AudioTrack.ERROR_INVALID_OPERATION -> {
                        Log.e(LOG_TAG, "AudioTrack.write failed: ERROR_INVALID_OPERATION")
                        shouldExit.set(true)
                    }
                    AudioTrack.ERROR_BAD_VALUE -> {
                        Log.e(LOG_TAG, "AudioTrack.write failed: ERROR_BAD_VALUE")
                        shouldExit.set(true)
                    }
                    AudioTrack.ERROR_DEAD_OBJECT -> {
                        Log.e(LOG_TAG, "AudioTrack.write failed: ERROR_DEAD_OBJECT")
                        // Oops, the AudioTrack is dead and stopped, we should bail out
                        shouldExit.set(true)
                    }
                    in Int.MIN_VALUE..AudioTrack.ERROR -> {
                        Log.e(LOG_TAG, "AudioTrack.write failed: Unknown Error")
                        shouldExit.set(true)
                    }
                    else -> {
                        // Resets the position so the next read refills the buffer from the start.
                        audioTxBuffer.rewind()
                    }
                }
            }

            audioOutput.stop()
            audioOutput.release()
        }

        override fun stop() {
            Log.d(LOG_TAG, "DefaultRenderer::stop() invoked")
            shouldExit.set(true)
        }

        private fun calcBufferSize(channelConfig: Int, audioEncoding: Int): Int {
            val minBufferSize = AudioTrack.getMinBufferSize(
                format.sampleRate,
                channelConfig,
                audioEncoding
            )
            // One 10 ms frame of 16-bit samples, e.g. 44100 * 1 * 2 / 100 = 882 bytes; the larger
            // of this and the AudioTrack minimum is used.
            val audioBuffer10ms =
                format.sampleRate * format.channelCount * 2 / 100

            return max(audioBuffer10ms, minBufferSize)
        }
    }

    /**
     * Adapts the runnables' buffer sizes to the fixed 10 ms frames used by the processor and the
     * AudioDevice data calls, acting as capture context through write and render context through
     * read.
     */
    private class AudioContext constructor(
        private val audioProcessor: KrispAudioProcessor,
        private val audioDeviceContext: AudioDeviceContext,
        val audioFormat: AudioFormat,
        private val context_: Context,
    ) : AudioCapturerContext, AudioRendererContext {
        private val bufferSize: Int =
            audioFormat.channelCount * audioFormat.sampleRate * 2 / 100

        private val txBuffer = ByteBuffer.allocateDirect(bufferSize)
        /**
         * Starting with position equal to limit marks the buffer empty, so the first read fetches
         * a new frame instead of serving unfilled bytes.
         */
        private val rxBuffer = ByteBuffer.allocateDirect(bufferSize).position(
            bufferSize
        )
        /**
         * Receives the processor's output for one frame before it is written to the AudioDevice.
         */
        private val transferBuffer = ByteBuffer.allocateDirect(bufferSize)

        /**
         * Collects captured bytes in txBuffer until a whole frame exists. With an empty txBuffer
         * and 2000 bytes in: 882 fill txBuffer and are processed, 1118 remain, one 882-byte frame
         * is processed straight from the input, and the last 236 bytes wait in txBuffer for the
         * next call.
         */
        override fun write(audioBuffer: ByteBuffer): Int {
            val bytesToCopy: Int = min(
                txBuffer.remaining(),
                audioBuffer.remaining()
            )
            // Copies only what txBuffer can take without moving audioBuffer's position, which is
            // advanced by hand on the next line.
            var bufferView = bufferView(audioBuffer, bytesToCopy)

            txBuffer.put(bufferView)
            audioBuffer.position(audioBuffer.position() + bytesToCopy)

            if (!txBuffer.hasRemaining()) {
                txBuffer.flip() // position=0 limit=capacity
                processFrames(txBuffer)
                txBuffer.flip()
            }

            // Further whole frames are processed in place through views, without copying them into
            // txBuffer.
            while (audioBuffer.remaining() > bufferSize) {
                bufferView = bufferView(audioBuffer, bufferSize)
                processFrames(bufferView)
                audioBuffer.position(audioBuffer.position() + bufferSize)
            }

            // The tail, at most one frame, is kept for the next call.
            if (audioBuffer.hasRemaining()) {
                txBuffer.put(audioBuffer)
            }

            // Returns the input buffer's capacity, not the number of bytes consumed.
            return audioBuffer.capacity()
        }

        /**
         * Fills audioBuffer from left-over rxBuffer bytes, then whole fetched frames, then part of
         * one more frame whose rest is kept. With 1000 bytes to fill and an empty rxBuffer: one
         * 882-byte frame is copied, 118 remain, a second frame is fetched and 118 bytes of it
         * copied, leaving 764 bytes for the next call.
         */
        override fun read(audioBuffer: ByteBuffer): Int {
            if (rxBuffer.hasRemaining()) {
                val bytesToCopy: Int = min(
                    audioBuffer.remaining(),
                    rxBuffer.remaining()
                )
                val bufferView = bufferView(rxBuffer, bytesToCopy)
                audioBuffer.put(bufferView)
                rxBuffer.position(rxBuffer.position() + bytesToCopy)
            }

            // Runs only while more than a frame still fits, so putting a whole rxBuffer never
            // overflows audioBuffer.
            while (bufferSize < audioBuffer.remaining()) {
                rxBuffer.rewind()
                AudioDevice.audioDeviceReadRenderData(audioDeviceContext, rxBuffer)
                audioBuffer.put(rxBuffer)
            }

            if (audioBuffer.hasRemaining()) {
                rxBuffer.rewind()
                AudioDevice.audioDeviceReadRenderData(audioDeviceContext, rxBuffer)
                val bufferView = bufferView(
                    rxBuffer,
                    audioBuffer.remaining()
                )
                audioBuffer.put(bufferView)
                // Leaves rxBuffer positioned after the bytes handed out, so the next read starts
                // with the rest of this frame.
                rxBuffer.position(rxBuffer.position() + bufferView.limit())
            }

            // Returns the number of bytes filled, now readable from position zero.
            audioBuffer.flip() // position=0 limit=position

            return audioBuffer.remaining()
        }

        override fun context(): Context {
            return context_
        }

        /**
         * Every capture frame goes through the processor; its output in transferBuffer, not the
         * input frame, is what reaches the AudioDevice.
         */
        private fun processFrames(inputBuffer: ByteBuffer) {
            audioProcessor.processFrame(inputBuffer, transferBuffer)
            AudioDevice.audioDeviceWriteCaptureData(audioDeviceContext, transferBuffer)
            // Puts transferBuffer back at position zero for the next frame's output.
            transferBuffer.rewind()
        }

        /**
         * The duplicate shares content with buffer but has its own position and limit, ending size
         * bytes past buffer's position, so reading through it leaves buffer's position unchanged.
         */
        private fun bufferView(buffer: ByteBuffer, size: Int): ByteBuffer {
            val retBuffer = buffer.duplicate()
            retBuffer.limit(buffer.position() + size)
            return retBuffer
        }
    }
}

/**
 * Default for capturerFactory, passed as a function reference, so the device records with
 * DefaultCapturer unless another factory is given.
 */
fun DefaultCapturerFactory(
        audioContext: AudioCapturerContext, audioFormat: AudioFormat): AudioIORunnable =
    NoiseCancellationAudioDevice.DefaultCapturer(audioContext, audioFormat)

/**
 * Default for rendererFactory, so playback uses DefaultRenderer unless another factory is given.
 */
fun DefaultRendererFactory(
    audioContext: AudioRendererContext, audioFormat: AudioFormat): AudioIORunnable =
    NoiseCancellationAudioDevice.DefaultRenderer(audioContext, audioFormat)
