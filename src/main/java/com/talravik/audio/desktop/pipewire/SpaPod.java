/*
 * Writes a fixated audio format description as little-endian 32-bit words into a heap ByteBuffer,
 * then copies it into native memory. audioFormat opens one object and appends six properties:
 * media type, subtype, sample format, rate, channel count and channel positions. It then patches
 * the object's size and hands the bytes to the caller's allocator. Every property ends on an
 * 8-byte boundary. Only one open object's size is tracked, so each builder writes a single object.
 */
package com.talravik.audio.desktop.pipewire;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Builds the {@code SPA_PARAM_EnumFormat} pod describing raw S16 interleaved PCM that a stream
 * connects with, assembled by hand.
 */
final class SpaPod {

    // SPA type, format key, media and channel ids.
    private static final int SPA_TYPE_ID = 3;
    private static final int SPA_TYPE_INT = 4;
    private static final int SPA_TYPE_ARRAY = 13;
    private static final int SPA_TYPE_OBJECT = 15;
    private static final int SPA_TYPE_OBJECT_FORMAT = 0x40003;
    static final int SPA_PARAM_ENUM_FORMAT = 3;

    private static final int SPA_FORMAT_MEDIA_TYPE = 1;
    private static final int SPA_FORMAT_MEDIA_SUBTYPE = 2;
    private static final int SPA_FORMAT_AUDIO_FORMAT = 0x10001;
    private static final int SPA_FORMAT_AUDIO_RATE = 0x10003;
    private static final int SPA_FORMAT_AUDIO_CHANNELS = 0x10004;
    private static final int SPA_FORMAT_AUDIO_POSITION = 0x10005;

    private static final int SPA_MEDIA_TYPE_AUDIO = 1;
    private static final int SPA_MEDIA_SUBTYPE_RAW = 1;

    /** {@code SPA_AUDIO_FORMAT_S16_LE}: signed 16-bit little-endian samples. */
    static final int SPA_AUDIO_FORMAT_S16_LE = 0x103;

    private static final int SPA_AUDIO_CHANNEL_UNKNOWN = 0;
    private static final int SPA_AUDIO_CHANNEL_MONO = 2;
    private static final int SPA_AUDIO_CHANNEL_FL = 3;
    private static final int SPA_AUDIO_CHANNEL_FR = 4;

    private final ByteBuffer buffer;

    private SpaPod(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Build a fixated {@code SPA_PARAM_EnumFormat} pod for raw S16 audio. */
    static MemorySegment audioFormat(SegmentAllocator allocator, int rate, int channels) {
        // A stereo pod takes 168 bytes: 24 for the object header, five 24-byte properties and a
        // 32-byte position array. Each extra channel adds 4 bytes, so up to 22 channels fit in
        // 256; beyond that putInt throws BufferOverflowException.
        SpaPod pod = new SpaPod(256);
        pod.beginObject(SPA_TYPE_OBJECT_FORMAT, SPA_PARAM_ENUM_FORMAT);
        pod.id(SPA_FORMAT_MEDIA_TYPE, SPA_MEDIA_TYPE_AUDIO);
        pod.id(SPA_FORMAT_MEDIA_SUBTYPE, SPA_MEDIA_SUBTYPE_RAW);
        pod.id(SPA_FORMAT_AUDIO_FORMAT, SPA_AUDIO_FORMAT_S16_LE);
        pod.integer(SPA_FORMAT_AUDIO_RATE, rate);
        pod.integer(SPA_FORMAT_AUDIO_CHANNELS, channels);
        pod.idArray(SPA_FORMAT_AUDIO_POSITION, positions(channels));
        pod.endObject();
        return pod.toSegment(allocator);
    }

    /**
     * One or two channels get mono or front-left/front-right positions; any other count gets that
     * many unknown positions.
     */
    private static int[] positions(int channels) {
        return switch (channels) {
            case 1 -> new int[]{SPA_AUDIO_CHANNEL_MONO};
            case 2 -> new int[]{SPA_AUDIO_CHANNEL_FL, SPA_AUDIO_CHANNEL_FR};
            default -> {
                int[] unknown = new int[channels];
                Arrays.fill(unknown, SPA_AUDIO_CHANNEL_UNKNOWN);
                yield unknown;
            }
        };
    }

    private int objectSizeOffset = -1;

    private void beginObject(int type, int id) {
        objectSizeOffset = buffer.position();
        buffer.putInt(0);          // body size, patched by endObject()
        buffer.putInt(SPA_TYPE_OBJECT);
        buffer.putInt(type);
        buffer.putInt(id);
    }

    private void endObject() {
        // The size word counts everything after the leading size and type words, so it includes
        // the object type and id; for stereo it is 160.
        int bodyStart = objectSizeOffset + 8;
        buffer.putInt(objectSizeOffset, buffer.position() - bodyStart);
    }

    private void id(int key, int value) {
        property(key, SPA_TYPE_ID, 4);
        buffer.putInt(value);
        pad();
    }

    private void integer(int key, int value) {
        property(key, SPA_TYPE_INT, 4);
        buffer.putInt(value);
        pad();
    }

    private void idArray(int key, int[] values) {
        // An array pod body is the child size and child type, followed by the values themselves.
        property(key, SPA_TYPE_ARRAY, 8 + 4 * values.length);
        buffer.putInt(4);            // child size
        buffer.putInt(SPA_TYPE_ID);  // child type
        for (int value : values) {
            buffer.putInt(value);
        }
        pad();
    }

    /**
     * Writes key and flags, then the value pod's size and type; the caller writes the value and
     * pads.
     */
    private void property(int key, int type, int size) {
        buffer.putInt(key);
        buffer.putInt(0);            // spa_pod_prop flags: none for a fixated format
        buffer.putInt(size);
        buffer.putInt(type);
    }

    /**
     * An id or int value leaves the position 4 bytes short of alignment, so each such property
     * ends at 24 bytes.
     */
    private void pad() {
        while ((buffer.position() & 7) != 0) {
            buffer.put((byte) 0);
        }
    }

    private MemorySegment toSegment(SegmentAllocator allocator) {
        // flip sets the limit to the bytes written, so exactly position() bytes are copied.
        MemorySegment segment = allocator.allocate(buffer.position(), 8L);
        MemorySegment.copy(MemorySegment.ofBuffer(buffer.flip()), 0L, segment, 0L, segment.byteSize());
        return segment;
    }

    /** Convenience for callers that need the bytes rather than a segment. */
    static byte[] audioFormatBytes(int rate, int channels) {
        // The returned array is a heap copy and stays valid after the arena closes.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment pod = audioFormat(arena, rate, channels);
            return pod.toArray(ValueLayout.JAVA_BYTE);
        }
    }
}
