/*
 * Stand-in for the media engine's audio side, which this project does not hold. It plays out the
 * audio it was built with and keeps a copy of each captured buffer, as the engine would send it.
 * Capture and render run on their own threads, so every method is synchronized.
 */
package com.twilio.video;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioDeviceContext {
    private final byte[] renderData;
    private int renderPosition;
    private final List<byte[]> captured = new ArrayList<>();

    public AudioDeviceContext(byte[] renderData) {
        this.renderData = renderData.clone();
    }

    /** Keeps a copy of the buffer's remaining bytes; the buffer's position does not move. */
    synchronized void writeCaptureData(ByteBuffer buffer) {
        byte[] copy = new byte[buffer.remaining()];
        buffer.duplicate().get(copy);
        captured.add(copy);
    }

    /**
     * Fills the buffer from its position to its limit with the next render bytes, silence once
     * they run out; the buffer's position does not move.
     */
    synchronized void readRenderData(ByteBuffer buffer) {
        ByteBuffer view = buffer.duplicate();
        int count = Math.min(view.remaining(), renderData.length - renderPosition);
        view.put(renderData, renderPosition, count);
        renderPosition += count;
        while (view.hasRemaining()) {
            view.put((byte) 0);
        }
    }

    /** The buffers captured so far, one copy per write, in order. */
    public synchronized List<byte[]> getCapturedData() {
        return new ArrayList<>(captured);
    }
}
