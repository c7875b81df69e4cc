package com.talravik.audio.desktop.pipewire;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared machinery for one {@code pw_stream} and its real-time process callback.
 */
abstract class PipeWireStream {

    /** Ring capacity, in quanta. */
    private static final int RING_QUANTA = 20;
    /** Frames per quantum, also requested as the node latency. */
    private static final int QUANTUM = 960;

    private final int channels;
    private final int rate;
    private final PipeWireSession session;
    private final Arena arena = Arena.ofShared();
    private final int stride;
    protected final PcmRing ring;

    /**
     * Volatile because onProcess reads it on the real-time thread while close() clears it.
     */
    private volatile MemorySegment stream;
    private volatile boolean started;
    private volatile boolean closed;

    /**
     * @param name       node name advertised to the graph
     * @param targetNode a registry {@code node.name}, or {@code null}/empty to let the graph route it
     * @param rate       sample rate in Hz
     * @param channels   channel count
     * @param capture    {@code true} for a capture stream (we read {@code datas[0]}), {@code false}
     *                   for playback (we write it)
     */
    PipeWireStream(PipeWireSession session, String name, String targetNode,
                   int rate, int channels, boolean capture) {
        this.session = session;
        this.rate = rate;
        this.channels = channels;
        // S16 samples take 2 bytes each, so a stereo frame is 4 bytes.
        this.stride = channels * 2;
        // For stereo this is 960 × 4 × 20 = 76800 bytes, which at 48 kHz holds 400 ms of audio.
        this.ring = new PcmRing(QUANTUM * stride * RING_QUANTA);

        // Creating and connecting the stream touches loop state, so the session lock is held
        // throughout.
        session.lock();
        try {
            stream = PipeWireLibrary.streamNewSimple(session.loop(), arena.allocateFrom(name),
                    properties(name, targetNode, capture), events(), MemorySegment.NULL);
            if (stream.address() == 0L) {
                throw new IllegalStateException("pw_stream_new_simple failed");
            }

            // A one-element array of pod pointers. The pod lives in this stream's arena.
            MemorySegment params = arena.allocate(PipeWireLibrary.PTR, 1L);
            params.set(PipeWireLibrary.PTR, 0L, SpaPod.audioFormat(arena, rate, channels));

            // AUTOCONNECT | INACTIVE | MAP_BUFFERS | RT_PROCESS: linked automatically, held inactive
            // until start(), with its buffers mapped for us, and process called on the stream's own
            // real-time thread; handed to the shared thread loop instead, it stalled when another
            // stream started and stopped.
            int flags = 23;
            // Direction 0 is input (capture), 1 output (playback); -1 is PW_ID_ANY.
            int result = PipeWireLibrary.streamConnect(stream,
                    capture ? PipeWireLibrary.PW_DIRECTION_INPUT : PipeWireLibrary.PW_DIRECTION_OUTPUT,
                    PipeWireLibrary.PW_ID_ANY, flags, params, 1);
            if (result < 0) {
                throw new IllegalStateException("pw_stream_connect failed: " + result);
            }
        } catch (Throwable t) {
            // Unlocked before close(), which takes the lock itself and also frees the arena.
            session.unlock();
            close();
            throw t;
        }
        session.unlock();
    }

    private MemorySegment properties(String name, String targetNode, boolean capture) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put(PipeWireLibrary.KEY_MEDIA_TYPE, "Audio");
        properties.put(PipeWireLibrary.KEY_MEDIA_CATEGORY, capture ? "Capture" : "Playback");
        properties.put(PipeWireLibrary.KEY_MEDIA_ROLE, "Communication");
        properties.put(PipeWireLibrary.KEY_APP_NAME, "TS3J");
        properties.put(PipeWireLibrary.KEY_NODE_NAME, name);
        // For example "960/48000", a 20 ms quantum at 48 kHz.
        properties.put(PipeWireLibrary.KEY_NODE_LATENCY,
                QUANTUM + "/" + rate);
        properties.put(PipeWireLibrary.KEY_NODE_RATE, "1/" + rate);
        // Without target.object the graph picks where the stream is linked.
        if (targetNode != null && !targetNode.isEmpty()) {
            properties.put(PipeWireLibrary.KEY_TARGET_OBJECT, targetNode);
        }
        return PipeWireLibrary.propertiesNewDict(dict(properties));
    }

    /** Build a transient {@code spa_dict} for {@code pw_properties_new_dict}, which only reads it. */
    private MemorySegment dict(Map<String, String> properties) {
        // One 16-byte key/value pointer pair per entry. The 8 entries present when a target is set
        // take 128 bytes.
        MemorySegment items = arena.allocate(PipeWireLibrary.SPA_DICT_ITEM_SIZE * properties.size(), 8L);
        int index = 0;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            long offset = PipeWireLibrary.SPA_DICT_ITEM_SIZE * index++;
            items.set(PipeWireLibrary.PTR, offset, arena.allocateFrom(entry.getKey()));
            items.set(PipeWireLibrary.PTR, offset + PipeWireLibrary.SPA_DICT_ITEM_VALUE,
                    arena.allocateFrom(entry.getValue()));
        }
        MemorySegment dict = arena.allocate(PipeWireLibrary.SPA_DICT_SIZE, 8L);
        // The flags word at 0 stays zero from the arena.
        dict.set(PipeWireLibrary.INT, PipeWireLibrary.SPA_DICT_N_ITEMS, properties.size());
        dict.set(PipeWireLibrary.PTR, PipeWireLibrary.SPA_DICT_ITEMS, items);
        return dict;
    }

    private MemorySegment events() {
        // pw_stream_events: version at 0, state_changed at 16, process at 64. The arena zeroes the
        // allocation, so every callback slot left unset stays null.
        MemorySegment events = arena.allocate(PipeWireLibrary.STREAM_EVENTS_SIZEOF, 8L);
        events.set(PipeWireLibrary.INT, 0L, PipeWireLibrary.PW_VERSION_STREAM_EVENTS);
        events.set(PipeWireLibrary.PTR, PipeWireLibrary.STREAM_EVENTS_PROCESS,
                upcall("onProcess", MethodType.methodType(void.class, MemorySegment.class),
                        FunctionDescriptor.ofVoid(PipeWireLibrary.PTR)));
        events.set(PipeWireLibrary.PTR, PipeWireLibrary.STREAM_EVENTS_STATE_CHANGED,
                upcall("onStateChanged",
                        MethodType.methodType(void.class, MemorySegment.class, int.class, int.class, MemorySegment.class),
                        FunctionDescriptor.ofVoid(PipeWireLibrary.PTR, PipeWireLibrary.INT, PipeWireLibrary.INT, PipeWireLibrary.PTR)));
        return events;
    }

    private MemorySegment upcall(String method, MethodType type, FunctionDescriptor descriptor) {
        try {
            // No asType here, because the bound method types already match the descriptors
            // exactly.
            MethodHandle handle = MethodHandles.lookup().bind(this, method, type);
            return PipeWireLibrary.LINKER.upcallStub(handle, descriptor, arena);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot bind PipeWire callback " + method, e);
        }
    }

    // --- callbacks (real-time thread) -----------------------------------------------------------

    private void onStateChanged(MemorySegment data, int oldState, int state, MemorySegment error) {
        // -1 is the error state; all other transitions are ignored.
        if (state == PipeWireLibrary.PW_STREAM_STATE_ERROR) {
            // Error state: wake whichever side is blocked so the caller notices, instead of hanging forever.
            ring.close();
        }
    }

    private void onProcess(MemorySegment data) {
        try {
            MemorySegment pwBuffer = PipeWireLibrary.streamDequeueBuffer(stream);
            // A NULL buffer means none is free this cycle.
            if (pwBuffer.address() == 0L) {
                return; // no buffer available: drop the block rather than stall the graph
            }
            try {
                // pw_buffer starts with its spa_buffer pointer; a spa_buffer holds n_datas at
                // offset 4 and the datas pointer at 16.
                MemorySegment header = PipeWireLibrary.at(pwBuffer, PipeWireLibrary.PW_BUFFER_SIZEOF);
                MemorySegment spaBuffer = PipeWireLibrary.at(
                        header.get(PipeWireLibrary.PTR, PipeWireLibrary.PW_BUFFER_BUFFER), PipeWireLibrary.SPA_BUFFER_SIZEOF);
                // A buffer without any data plane carries no audio.
                if (spaBuffer.get(PipeWireLibrary.INT, PipeWireLibrary.SPA_BUFFER_N_DATAS) < 1) {
                    return;
                }
                // The first spa_data is 40 bytes: maxsize at 20, data at 24, chunk pointer at 32.
                MemorySegment datum = PipeWireLibrary.at(
                        spaBuffer.get(PipeWireLibrary.PTR, PipeWireLibrary.SPA_BUFFER_DATAS), PipeWireLibrary.SPA_DATA_SIZEOF);
                MemorySegment audio = datum.get(PipeWireLibrary.PTR, PipeWireLibrary.SPA_DATA_DATA);
                // The data pointer is NULL when the plane is not mapped into memory.
                if (audio.address() == 0L) {
                    return;
                }
                int maxSize = datum.get(PipeWireLibrary.INT, PipeWireLibrary.SPA_DATA_MAXSIZE);
                MemorySegment chunk = PipeWireLibrary.at(
                        datum.get(PipeWireLibrary.PTR, PipeWireLibrary.SPA_DATA_CHUNK), PipeWireLibrary.SPA_CHUNK_SIZEOF);
                // The audio view is bounded to maxSize bytes, so process() cannot reach past the
                // mapped area.
                process(header, PipeWireLibrary.at(audio, maxSize), chunk, maxSize);
            } finally {
                // The buffer is always queued back, even after an early return or an exception, so
                // it returns to the stream's pool.
                PipeWireLibrary.streamQueueBuffer(stream, pwBuffer);
            }
        } catch (Throwable ignored) {
            // Never let an exception escape into libpipewire from a real-time callback.
        }
    }

    /**
     * Exchange audio with the ring. Called on the real-time thread with the buffer already dequeued.
     *
     * @param buffer  the dequeued {@code pw_buffer}
     * @param audio   the mapped audio area, {@code maxSize} bytes
     * @param chunk   {@code spa_chunk} metadata for the block; both fields must be set on write
     * @param maxSize the number of bytes {@code audio} points to
     */
    abstract void process(MemorySegment buffer, MemorySegment audio, MemorySegment chunk, int maxSize);

    public int channels() {
        return channels;
    }

    final int stride() {
        return stride;
    }

    public synchronized void start() {
        // Calling start() again does nothing, and it is a no-op once closed, so a closed stream
        // cannot be started again.
        if (started || closed) {
            return;
        }
        started = true;
        session.lock();
        try {
            PipeWireLibrary.streamSetActive(stream, true);
        } finally {
            session.unlock();
        }
    }

    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Closing the ring first wakes any thread blocked on it before the stream goes away.
        ring.close();
        // The stream may be null or NULL when the constructor failed part-way.
        if (stream != null && stream.address() != 0L) {
            session.lock();
            try {
                // Destroyed under the loop lock, so the loop thread is not inside a callback while
                // this happens.
                PipeWireLibrary.streamDestroy(stream);
            } finally {
                session.unlock();
            }
            stream = null;
        }
        // Closed only after the stream is destroyed, because the upcall stubs, events table and
        // format pod live here and must outlive it.
        arena.close();
    }
}
