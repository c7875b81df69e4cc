package com.talravik.audio.desktop.pipewire;

import com.talravik.audio.desktop.AudioPlayback;

import java.lang.foreign.MemorySegment;

/**
 * Plays audio into a PipeWire sink.  PipeWire pulls from the stream's {@code process} callback,
 * so writers feed the ring buffer and the loop thread fills each dequeued buffer, padding with
 * silence on underrun.
 */
final class PipeWirePlayback extends PipeWireStream implements AudioPlayback {

    PipeWirePlayback(PipeWireSession session, String streamName, String deviceName,
                     int sampleRate, int channelCount) {
        super(session, streamName, deviceName, sampleRate, channelCount, false);
    }

    @Override
    void process(MemorySegment buffer, MemorySegment data, MemorySegment chunk, int maxSize) {
        int frameBytes = stride();
        // Honour the requested frame count.
        long requested = buffer.get(PipeWireLibrary.LONG, PipeWireLibrary.PW_BUFFER_REQUESTED);
        if (requested > 0) {
            // The min never exceeds maxSize, so the int cast cannot overflow.
            maxSize = (int) Math.min(maxSize, requested * frameBytes);
        }
        // Rounds down to whole frames, so 4098 bytes at stride 4 becomes 4096.
        maxSize -= maxSize % frameBytes;

        int read = ring.take(data, 0L, maxSize);
        if (read < maxSize) {
            // Underrun: pad the rest with silence.
            data.asSlice(read, maxSize - read).fill((byte) 0);
        }

        chunk.set(PipeWireLibrary.INT, PipeWireLibrary.SPA_CHUNK_OFFSET, 0);
        chunk.set(PipeWireLibrary.INT, PipeWireLibrary.SPA_CHUNK_STRIDE, frameBytes);
        // The chunk size is in bytes and is always a multiple of the stride.
        chunk.set(PipeWireLibrary.INT, PipeWireLibrary.SPA_CHUNK_SIZE, maxSize);
        // This size is reported in frames.
        buffer.set(PipeWireLibrary.LONG, PipeWireLibrary.PW_BUFFER_SIZE, maxSize / frameBytes);
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        ring.write(data, offset, length);
    }

    @Override
    public void drain() {
        ring.drain();
    }
}
