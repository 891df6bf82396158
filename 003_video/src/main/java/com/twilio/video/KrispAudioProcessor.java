/*
 * Wraps a native audio-processing library: the static block loads it, the constructor creates a
 * native context from the app's files directory and assets, and processFrame runs each frame
 * through that context or copies it unchanged. Call release when finished.
 */
package com.twilio.video;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class KrispAudioProcessor {
    private static String LOG_TAG = "KrispAudioProcessor";

    static {
        try {
            // A load failure is only logged, so the native methods would later throw
            // UnsatisfiedLinkError.
            System.loadLibrary("KrispAudioDevice");
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "Failed to load libKrispAudioDevice.so");
            e.printStackTrace();
        }
    }

    private long _nativeCtx;
    private boolean _enabled = true;
    private boolean _paused = false;

    public KrispAudioProcessor(Context context) {
        _nativeCtx = initProcessor(context.getFilesDir().getAbsolutePath(),
                                   context.getAssets());
    }

    public void release() {
        // Keeps whatever handle destroyProcessor returns in place of the old one.
        _nativeCtx = destroyProcessor(_nativeCtx);
    }

    public void processFrame(ByteBuffer input, ByteBuffer output) {
        if (_enabled && !_paused) {
            process(_nativeCtx, input, output);
        } else {
            // put advances both buffers' positions; the flip that follows resets output to be read
            // from zero.
            output.put(input);
        }
        ((Buffer) output).flip();
    }

    public void setEnabled(boolean enable) {
        _enabled = enable;
    }

    public boolean getEnabled() {
        return _enabled;
    }

    public void setPaused(boolean pause) {
        _paused = pause;
    }

    public boolean getPaused() {
        return _paused;
    }

    private native long initProcessor(String path, AssetManager am);

    private native long destroyProcessor(long nativeCtx);

    private native void process(long nativeCtx,
                                ByteBuffer input,
                                ByteBuffer output);
}
