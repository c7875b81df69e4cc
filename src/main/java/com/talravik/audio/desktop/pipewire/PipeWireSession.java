package com.talravik.audio.desktop.pipewire;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one PipeWire connection per JVM that the streams share.
 *
 * <p>It owns the {@code pw_thread_loop}, one core connection and one PipeWire registry. The registry
 * listener keeps a list of the audio sink and source nodes; reading that list needs no loop lock
 * because it only lives in our own memory. Connecting a {@link PipeWireStream} and its state
 * callbacks run with the loop locked; its process callback runs on the stream's real-time thread.
 *
 * <p>{@link #get()} creates the session on first use and returns {@code null} if PipeWire is not
 * reachable.
 */
final class PipeWireSession {

    /** A PipeWire node as advertised by the registry. */
    record Node(String name, String description, boolean sink) {}

    /**
     * Upper bound for each timed wait in roundtrip(). If no matching done reply comes, the
     * constructor goes on after about this many seconds with whatever node list it has.
     */
    private static final int ROUNDTRIP_TIMEOUT_SECONDS = 2;

    /**
     * Volatile so that a thread seeing a non-null instance also sees the fully constructed
     * session.
     */
    private static volatile PipeWireSession instance;
    /**
     * Sticky: once construction has thrown, get() returns null for the rest of the JVM's life and
     * never retries.
     */
    private static volatile boolean failed;

    /**
     * @return the process-wide session, or {@code null} when PipeWire is unavailable
     */
    static PipeWireSession get() {
        // Read the volatile once so the fast path checks and returns the same value.
        PipeWireSession existing = instance;
        if (existing != null || failed) {
            return existing;
        }
        synchronized (PipeWireSession.class) {
            // Re-check under the class lock, because another thread may have created the session
            // or failed while this one waited.
            if (instance == null && !failed) {
                try {
                    instance = new PipeWireSession();
                } catch (Throwable t) {
                    // No libpipewire, no running server, or connecting failed. Remember it so every
                    // subsequent call is a cheap null.
                    failed = true;
                }
            }
            return instance;
        }
    }

    /**
     * Shared rather than confined because the upcall stubs, event tables and hooks allocated here
     * are used from the loop thread.
     */
    private final Arena arena = Arena.ofShared();
    private final MemorySegment threadLoop;
    private final MemorySegment loop;
    private final MemorySegment context;
    private final MemorySegment core;
    private final MemorySegment registry;
    private final MethodHandle coreSync;

    /** Live registry contents, keyed by PipeWire global id. */
    private final Map<Integer, Node> nodes = new LinkedHashMap<>();

    /**
     * Written by roundtrip() and read by onDone() on the loop thread.
     */
    private volatile int pendingSync;
    private volatile boolean syncDone;

    private PipeWireSession() {
        if (!PipeWireLibrary.isAvailable()) {
            throw new UnsupportedOperationException("libpipewire is not available");
        }
        PipeWireLibrary.init();

        threadLoop = nonNull(PipeWireLibrary.threadLoopNew(arena.allocateFrom("ts3-client")), "pw_thread_loop_new");
        loop = PipeWireLibrary.threadLoopGetLoop(threadLoop);
        MemorySegment created = PipeWireLibrary.contextNew(loop, MemorySegment.NULL);
        // Kept null when creation failed, so close() does not destroy a NULL context.
        context = created.address() == 0L ? null : created;

        // The loop runs on its own thread; everything below that touches its state has to lock it.
        if (context == null || PipeWireLibrary.threadLoopStart(threadLoop) < 0) {
            // What was made so far is released, as in the catch below.
            close();
            throw new IllegalStateException(context == null ? "pw_context_new failed" : "pw_thread_loop_start failed");
        }
        // The loop thread is already running, so connecting and registering listeners must happen
        // under its lock.
        PipeWireLibrary.threadLoopLock(threadLoop);
        try {
            core = nonNull(PipeWireLibrary.contextConnect(context, MemorySegment.NULL), "pw_context_connect");
            // pw_core_methods.sync
            coreSync = PipeWireLibrary.interfaceMethod(core, PipeWireLibrary.CORE_METHOD_SYNC,
                    FunctionDescriptor.of(PipeWireLibrary.INT, PipeWireLibrary.PTR, PipeWireLibrary.INT, PipeWireLibrary.INT));
            // The core listener has to be in place before roundtrip() sends its sync, or the done
            // reply would go unseen.
            addCoreListener();

            registry = nonNull(getRegistry(), "pw_core_get_registry");
            // Registered before the roundtrip so the initial globals arrive through onGlobal ahead
            // of the sync's done reply.
            addRegistryListener();

            // Wait for the registry to deliver its initial node list before anyone enumerates it.
            roundtrip();
        } catch (Throwable t) {
            // Released before close(), which stops the loop thread; holding the lock across that
            // could keep the thread from finishing.
            PipeWireLibrary.threadLoopUnlock(threadLoop);
            close();
            throw t;
        }
        PipeWireLibrary.threadLoopUnlock(threadLoop);
    }

    private MemorySegment getRegistry() {
        // pw_core_methods.get_registry, asking for registry interface version 3
        MethodHandle getRegistry = PipeWireLibrary.interfaceMethod(core, PipeWireLibrary.CORE_METHOD_GET_REGISTRY,
                FunctionDescriptor.of(PipeWireLibrary.PTR, PipeWireLibrary.PTR, PipeWireLibrary.INT, PipeWireLibrary.LONG));
        // The arguments after the interface object are the registry version and the size of extra
        // user data, here none.
        return (MemorySegment) PipeWireLibrary.invoke(getRegistry, PipeWireLibrary.interfaceSelf(core),
                PipeWireLibrary.PW_VERSION_REGISTRY, 0L);
    }

    private void addCoreListener() {
        // pw_core_events: version at 0, done callback at 16
        MemorySegment events = arena.allocate(PipeWireLibrary.CORE_EVENTS_SIZEOF, 8L);
        events.set(PipeWireLibrary.INT, 0L, PipeWireLibrary.PW_VERSION_CORE_EVENTS);
        events.set(PipeWireLibrary.PTR, PipeWireLibrary.CORE_EVENTS_DONE,
                upcall("onDone", MethodType.methodType(void.class, MemorySegment.class, int.class, int.class),
                        FunctionDescriptor.ofVoid(PipeWireLibrary.PTR, PipeWireLibrary.INT, PipeWireLibrary.INT)));
        MethodHandle addListener = PipeWireLibrary.interfaceMethod(core, PipeWireLibrary.CORE_METHOD_ADD_LISTENER,
                FunctionDescriptor.of(PipeWireLibrary.INT, PipeWireLibrary.PTR, PipeWireLibrary.PTR, PipeWireLibrary.PTR, PipeWireLibrary.PTR));
        // The hook and the events table come from the session arena, so they stay valid for as
        // long as the listener is registered.
        PipeWireLibrary.invoke(addListener, PipeWireLibrary.interfaceSelf(core), hook(), events, MemorySegment.NULL);
    }

    private void addRegistryListener() {
        // pw_registry_events: version at 0, global at 8, global_remove at 16
        MemorySegment events = arena.allocate(PipeWireLibrary.REGISTRY_EVENTS_SIZEOF, 8L);
        events.set(PipeWireLibrary.INT, 0L, PipeWireLibrary.PW_VERSION_REGISTRY_EVENTS);
        events.set(PipeWireLibrary.PTR, PipeWireLibrary.REGISTRY_EVENTS_GLOBAL,
                upcall("onGlobal",
                        MethodType.methodType(void.class, MemorySegment.class, int.class, int.class,
                                MemorySegment.class, int.class, MemorySegment.class),
                        FunctionDescriptor.ofVoid(PipeWireLibrary.PTR, PipeWireLibrary.INT, PipeWireLibrary.INT,
                                PipeWireLibrary.PTR, PipeWireLibrary.INT, PipeWireLibrary.PTR)));
        events.set(PipeWireLibrary.PTR, PipeWireLibrary.REGISTRY_EVENTS_GLOBAL_REMOVE,
                upcall("onGlobalRemove", MethodType.methodType(void.class, MemorySegment.class, int.class),
                        FunctionDescriptor.ofVoid(PipeWireLibrary.PTR, PipeWireLibrary.INT)));
        MethodHandle addListener = PipeWireLibrary.interfaceMethod(registry, PipeWireLibrary.REGISTRY_METHOD_ADD_LISTENER,
                FunctionDescriptor.of(PipeWireLibrary.INT, PipeWireLibrary.PTR, PipeWireLibrary.PTR, PipeWireLibrary.PTR, PipeWireLibrary.PTR));
        PipeWireLibrary.invoke(addListener, PipeWireLibrary.interfaceSelf(registry), hook(), events, MemorySegment.NULL);
    }

    /**
     * A buffer PipeWire writes a {@code spa_hook} into when it registers a listener. We never read it
     * back, but it has to stay valid for as long as the listener is registered.
     */
    private MemorySegment hook() {
        // Each listener gets its own buffer; sharing one hook would let the second registration
        // overwrite the first.
        return arena.allocate(PipeWireLibrary.SPA_HOOK_SIZEOF, 8L);
    }

    private MemorySegment upcall(String method, MethodType type, FunctionDescriptor descriptor) {
        try {
            // asType adapts the bound handle to the descriptor's carrier types, which upcallStub
            // requires to match exactly.
            MethodHandle handle = MethodHandles.lookup().bind(this, method, type)
                    .asType(descriptor.toMethodType());
            // The stub belongs to the session arena and stays callable as long as that arena is
            // open.
            return PipeWireLibrary.LINKER.upcallStub(handle, descriptor, arena);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot bind PipeWire callback " + method, e);
        }
    }

    // --- callbacks (on the PipeWire loop thread) ------------------------------------------------

    private void onDone(MemorySegment data, int id, int seq) {
        // Id 0 is the core itself. Comparing seq ignores done replies to earlier syncs, so only
        // the current roundtrip is woken.
        if (id == PipeWireLibrary.PW_ID_CORE && seq == pendingSync) {
            syncDone = true;
        } else {
            return;
        }
        // Wakes the timed wait in roundtrip(); false means the loop thread does not wait for the
        // waiter to accept.
        PipeWireLibrary.threadLoopSignal(threadLoop, false);
    }

    private void onGlobal(MemorySegment data, int id, int permissions, MemorySegment type,
                          int version, MemorySegment props) {
        try {
            if (!PipeWireLibrary.TYPE_INTERFACE_NODE.equals(PipeWireLibrary.cString(type))) {
                return; // modules, clients, devices, ports...: only nodes can be targets or sources
            }
            // A null props pointer leaves nothing to read a media class or name from.
            if (props.address() == 0L) {
                return;
            }
            Map<String, String> properties = readDict(props);
            String mediaClass = properties.get(PipeWireLibrary.KEY_MEDIA_CLASS);
            boolean sink = "Audio/Sink".equals(mediaClass);
            if (!sink && !"Audio/Source".equals(mediaClass) && !"Audio/Source/Virtual".equals(mediaClass)) {
                return; // MIDI, video, control surfaces...
            }
            String name = properties.get(PipeWireLibrary.KEY_NODE_NAME);
            if (name == null || name.isBlank()) {
                return;
            }
            // Falls back to node.nick, then to the name. The name is non-blank here, so the
            // description is never null.
            String description = firstNonBlank(properties.get(PipeWireLibrary.KEY_NODE_DESCRIPTION),
                    properties.get(PipeWireLibrary.KEY_NODE_NICK), name);
            // The loop thread writes here while nodes() copies from other threads.
            synchronized (nodes) {
                // A repeated id replaces the entry but keeps its original position in the map.
                nodes.put(id, new Node(name, description, sink));
            }
        } catch (Throwable ignored) {
            // A malformed advertisement is not worth breaking the enumeration for.
        }
    }

    private void onGlobalRemove(MemorySegment data, int id) {
        synchronized (nodes) {
            // Ids of globals that were never nodes are simply not found.
            nodes.remove(id);
        }
    }

    /**
     * Read a {@code spa_dict} (item count at 4, items pointer at 8; each item a key and a value
     * pointer) into a map.
     */
    private static Map<String, String> readDict(MemorySegment dict) {
        // View the pointer as the 16-byte spa_dict header so its fields can be read.
        MemorySegment header = PipeWireLibrary.at(dict, PipeWireLibrary.SPA_DICT_SIZE);
        int itemCount = header.get(PipeWireLibrary.INT, PipeWireLibrary.SPA_DICT_N_ITEMS);
        MemorySegment items = header.get(PipeWireLibrary.PTR, PipeWireLibrary.SPA_DICT_ITEMS);

        Map<String, String> properties = new LinkedHashMap<>();
        // An empty dictionary gives an empty map, and onGlobal then drops the node because it has
        // no media class.
        if (items.address() == 0L || itemCount <= 0) {
            return properties;
        }
        // Each item is a key pointer and a value pointer, 16 bytes in all; 5 items span 80 bytes.
        MemorySegment array = PipeWireLibrary.at(items, PipeWireLibrary.SPA_DICT_ITEM_SIZE * itemCount);
        for (int i = 0; i < itemCount; i++) {
            long offset = PipeWireLibrary.SPA_DICT_ITEM_SIZE * i;
            String key = PipeWireLibrary.cString(array.get(PipeWireLibrary.PTR, offset));
            String value = PipeWireLibrary.cString(array.get(PipeWireLibrary.PTR, offset + PipeWireLibrary.SPA_DICT_ITEM_VALUE));
            // Items with a null key are skipped. A null value is stored as null, and a later
            // duplicate key overwrites an earlier one.
            if (key != null) {
                properties.put(key, value);
            }
        }
        return properties;
    }

    private static String firstNonBlank(String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && !candidate.isBlank()) {
                return candidate;
            }
        }
        return null;
    }

    // --- API used by the rest of the subsystem --------------------------------------------------

    /**
     * @return a snapshot of the advertised nodes; reading it needs no loop lock because it only
     *         lives in our own memory
     */
    List<Node> nodes() {
        synchronized (nodes) {
            // Copying under the lock lets callers iterate without holding it. The order follows
            // first advertisement.
            return new ArrayList<>(nodes.values());
        }
    }

    MemorySegment loop() {
        return loop;
    }

    /** Lock the PipeWire thread loop around calls that touch stream or loop state. */
    void lock() {
        PipeWireLibrary.threadLoopLock(threadLoop);
    }

    void unlock() {
        PipeWireLibrary.threadLoopUnlock(threadLoop);
    }

    /** Round-trip to the server to make sure everything we asked for has landed in our registry. */
    private void roundtrip() {
        // The done reply carries the seq returned here, which onDone compares against. syncDone
        // can be reset after the call because the loop lock is held, so no reply is dispatched
        // until the wait below releases it.
        pendingSync = (int) PipeWireLibrary.invoke(coreSync, PipeWireLibrary.interfaceSelf(core),
                PipeWireLibrary.PW_ID_CORE, pendingSync + 1);
        syncDone = false;
        // A return from the wait alone does not prove the matching done arrived, so keep waiting
        // until the flag is set.
        while (!syncDone) {
            // The timed wait releases the loop lock while waiting and retakes it before returning,
            // so the caller must hold it. A non-zero result means the time ran out.
            if (PipeWireLibrary.threadLoopTimedWait(threadLoop, ROUNDTRIP_TIMEOUT_SECONDS) != 0) {
                return; // timed out; go on with whatever the registry has delivered so far
            }
        }
    }

    private void close() {
        // Stop the loop first so callbacks cannot fire into listeners being torn down.
        if (threadLoop != null) {
            PipeWireLibrary.threadLoopStop(threadLoop);
        }
        if (registry != null) {
            // The registry is a proxy on the core, so it is destroyed before the core is
            // disconnected.
            PipeWireLibrary.proxyDestroy(registry);
        }
        if (core != null) {
            PipeWireLibrary.coreDisconnect(core);
        }
        if (context != null) {
            PipeWireLibrary.contextDestroy(context);
        }
        if (threadLoop != null) {
            // Destroyed last, after everything that ran on its loop is gone.
            PipeWireLibrary.threadLoopDestroy(threadLoop);
        }
        // The upcall stubs and hooks live here; nothing can call them once the loop is gone.
        arena.close();
    }

    private static MemorySegment nonNull(MemorySegment pointer, String what) {
        // Both a Java null and a native NULL address count as failure.
        if (pointer == null || pointer.address() == 0L) {
            throw new IllegalStateException(what + " failed");
        }
        return pointer;
    }
}
