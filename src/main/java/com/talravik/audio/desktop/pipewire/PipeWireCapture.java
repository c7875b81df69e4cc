/*
 * Records microphone audio: each buffer PipeWire fills is copied into the inherited ring by
 * process, and a caller's thread pulls those bytes out through read.
 */
package com.talravik.audio.desktop.pipewire;

import com.talravik.audio.desktop.AudioCapture;

import java.lang.foreign.MemorySegment;

/**
 * Microphone capture: a PipeWire capture stream feeding {@link PcmRing}, drained by the caller's
 * thread through {@link #read(byte[], int, int)}.
 */
final class PipeWireCapture extends PipeWireStream implements AudioCapture {

    PipeWireCapture(PipeWireSession session, String name, String targetNode, int rate, int channels) {
        super(session, name, targetNode, rate, channels, true);
    }

    @Override
    void process(MemorySegment header, MemorySegment audio, MemorySegment chunk, int maxSize) {
        // Clamping keeps the copy inside the buffer: offset 100 with size 4000 in a 3840-byte
        // buffer copies only 3740 bytes.
        int offset = Math.min(chunk.get(PipeWireLibrary.INT, PipeWireLibrary.SPA_CHUNK_OFFSET), maxSize);
        int size = Math.min(chunk.get(PipeWireLibrary.INT, PipeWireLibrary.SPA_CHUNK_SIZE), maxSize - offset);
        if (size > 0) {
            ring.put(audio, offset, size);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        // Returns fewer than length bytes only if the ring closes or the thread is interrupted.
        return ring.read(buffer, offset, length);
    }
}
