package com.talravik.audio.desktop.pipewire;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Lowest-level binding of libpipewire, resolved at runtime through {@code java.lang.foreign}.
 *
 * <p>PipeWire is mostly an <em>inline</em> C API: stream, registry and core operations are not
 * exported library symbols but thin functions that read a {@code spa_interface} method table out
 * of a struct and call through it.  That is why this class does two kinds of descriptor work:
 *
 * <ul>
 *   <li>{@link Handles} binds the exported functions directly.</li>
 *   <li>{@link #interfaceMethod} resolves a slot of an inline interface and returns a bound
 *       {@link MethodHandle} through {@link Linker#nativeLinker()}, which is just another way to
 *       build a downcall stub.</li>
 * </ul>
 *
 * <p>Layouts here describe only the fields the backends actually touch.  Everything is read by
 * explicit byte offset.
 */
final class PipeWireLibrary {

    private PipeWireLibrary() {
    }

    // ------------------------------------------------------------------
    // Primitive value layouts
    // ------------------------------------------------------------------

    static final AddressLayout PTR = ValueLayout.ADDRESS;
    /**
     * The carrier types follow these layouts: PTR is passed and returned as MemorySegment, INT as
     * int, LONG as long and BOOL as boolean, so every cast of an invoke result must match.
     */
    static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT;
    static final ValueLayout.OfLong LONG = ValueLayout.JAVA_LONG;
    static final ValueLayout.OfBoolean BOOL = ValueLayout.JAVA_BOOLEAN;

    // ------------------------------------------------------------------
    // Constants, copied from spa/utils/defs.h and pipewire/*.h.  Only the
    // values required by this module are listed.
    // ------------------------------------------------------------------

    static final int PW_DIRECTION_INPUT = 0;       // SPA_DIRECTION_INPUT
    static final int PW_DIRECTION_OUTPUT = 1;      // SPA_DIRECTION_OUTPUT
    static final int PW_ID_CORE = 0;
    /**
     * As a Java int this is -1. It reaches C unchanged as the 32-bit pattern 0xffffffff, so
     * compare it with == and never by sign.
     */
    static final int PW_ID_ANY = 0xffffffff;       // (uint32_t)-1

    static final int PW_VERSION_REGISTRY = 3;
    static final int PW_VERSION_CORE_EVENTS = 1;
    static final int PW_VERSION_REGISTRY_EVENTS = 0;
    static final int PW_VERSION_STREAM_EVENTS = 2;

    /**
     * Single-bit flags meant to be OR-ed together into the flags argument of streamConnect.
     */
    static final int PW_STREAM_FLAG_AUTOCONNECT = 1 << 0;
    static final int PW_STREAM_FLAG_INACTIVE = 1 << 1;
    static final int PW_STREAM_FLAG_MAP_BUFFERS = 1 << 2;

    /**
     * Values of the state argument seen by the state_changed callback. ERROR is the only negative
     * one.
     */
    static final int PW_STREAM_STATE_ERROR = -1;
    static final int PW_STREAM_STATE_UNCONNECTED = 0;
    static final int PW_STREAM_STATE_CONNECTING = 1;
    static final int PW_STREAM_STATE_PAUSED = 2;
    static final int PW_STREAM_STATE_STREAMING = 3;

    // Property keys, from pipewire/keys.h.
    static final String KEY_APP_NAME = "application.name";
    static final String KEY_MEDIA_TYPE = "media.type";
    static final String KEY_MEDIA_CATEGORY = "media.category";
    static final String KEY_MEDIA_ROLE = "media.role";
    static final String KEY_MEDIA_CLASS = "media.class";
    static final String KEY_NODE_NAME = "node.name";
    static final String KEY_NODE_DESCRIPTION = "node.description";
    static final String KEY_NODE_NICK = "node.nick";
    static final String KEY_NODE_LATENCY = "node.latency";
    static final String KEY_NODE_RATE = "node.rate";
    static final String KEY_TARGET_OBJECT = "target.object";

    static final String TYPE_INTERFACE_NODE = "PipeWire:Interface:Node";

    // ------------------------------------------------------------------
    // spa_interface method tables.
    //
    // A spa_interface is 32 bytes; the method table pointer sits at offset 16
    // and the data pointer passed to each method at offset 24.
    // ------------------------------------------------------------------

    private static final long SPA_INTERFACE_SIZE = 32;
    /**
     * Both offsets assume 8-byte pointers. Bytes 0-15 hold the type pointer and the version.
     */
    private static final long SPA_INTERFACE_CB_FUNCS = 16;  // method table pointer
    private static final long SPA_INTERFACE_CB_DATA = 24;   // void *data

    // Method table slots.
    static final int CORE_METHOD_ADD_LISTENER = 1;
    static final int CORE_METHOD_SYNC = 3;
    static final int CORE_METHOD_GET_REGISTRY = 6;
    static final int REGISTRY_METHOD_ADD_LISTENER = 1;

    // struct pw_core_events
    static final long CORE_EVENTS_SIZEOF = 80;
    /**
     * Event table offsets follow the same rule, byte offset = 8 * slot, so DONE at 16 is slot 2.
     */
    static final long CORE_EVENTS_DONE = 16;

    // struct pw_registry_events
    static final long REGISTRY_EVENTS_SIZEOF = 24;
    static final long REGISTRY_EVENTS_GLOBAL = 8;
    static final long REGISTRY_EVENTS_GLOBAL_REMOVE = 16;

    // struct pw_stream_events
    static final long STREAM_EVENTS_SIZEOF = 96;
    static final long STREAM_EVENTS_STATE_CHANGED = 16; // slot 2
    static final long STREAM_EVENTS_PROCESS = 64;       // slot 8

    static final long SPA_HOOK_SIZEOF = 128;     // struct spa_hook { spa_list link; spa_callbacks cb; ... }

    // ------------------------------------------------------------------
    // Offsets inside the structures this module allocates or reads.
    // ------------------------------------------------------------------

    static final long SPA_DICT_SIZE = 16;   // { uint32_t flags; uint32_t n_items; const struct spa_dict_item *items; }
    /**
     * n_items follows the 4-byte flags. The items pointer is 8-byte aligned, hence offset 8.
     */
    static final long SPA_DICT_N_ITEMS = 4;
    static final long SPA_DICT_ITEMS = 8;

    static final long SPA_DICT_ITEM_SIZE = 16; // { const char *key; const char *value; }
    /**
     * Item i starts at byte 16 * i of the items array, with the key first and then the value. For
     * example, the value of item 3 sits at byte 56.
     */
    static final long SPA_DICT_ITEM_VALUE = 8;

    static final long PW_BUFFER_BUFFER = 0;    // struct spa_buffer *
    static final long PW_BUFFER_SIZE = 16;     // uint64_t
    /**
     * Counted in frames, not bytes. The playback backend treats zero as no limit.
     */
    static final long PW_BUFFER_REQUESTED = 24;// uint64_t
    static final long PW_BUFFER_SIZEOF = 40;

    static final long SPA_BUFFER_N_DATAS = 4;  // uint32_t
    static final long SPA_BUFFER_DATAS = 16;   // struct spa_data *
    static final long SPA_BUFFER_SIZEOF = 24;

    static final long SPA_DATA_MAXSIZE = 20;   // uint32_t
    static final long SPA_DATA_DATA = 24;      // void *
    static final long SPA_DATA_CHUNK = 32;     // struct spa_chunk *
    static final long SPA_DATA_SIZEOF = 40;

    static final long SPA_CHUNK_OFFSET = 0;
    static final long SPA_CHUNK_SIZE = 4;      // uint32_t
    static final long SPA_CHUNK_STRIDE = 8;    // int32_t
    static final long SPA_CHUNK_SIZEOF = 16;

    // ------------------------------------------------------------------
    // Library and symbol resolution.
    // ------------------------------------------------------------------

    static final Linker LINKER = Linker.nativeLinker();

    /**
     * Names are tried in order, and the first one that loads wins.
     */
    private static final String[] LIBRARY_NAMES = {
            "libpipewire-0.3.so.0",
            "libpipewire-0.3.so",
    };

    /** Holder so that loading is lazy and confined to the backends that need it. */
    private static final class Handles {
        /**
         * Must stay the first static field. Static initializers run in textual order, and every
         * downcall below resolves through LOOKUP.
         */
        static final SymbolLookup LOOKUP = load();

        private static SymbolLookup load() {
            IllegalArgumentException last = null;
            for (String name : LIBRARY_NAMES) {
                try {
                    // The global arena keeps the library mapped for the life of the JVM, so bound
                    // handles never outlive it.
                    return SymbolLookup.libraryLookup(name, Arena.global());
                } catch (IllegalArgumentException e) {
                    last = e;
                }
            }
            // Rethrows the failure for the last name tried. The fallback exception is reached only
            // if LIBRARY_NAMES is empty.
            throw last != null ? last : new IllegalArgumentException("libpipewire not found");
        }

        // void pw_init(int *argc, char ***argv);
        static final MethodHandle PW_INIT = downcall("pw_init",
                FunctionDescriptor.ofVoid(PTR, PTR));

        static final MethodHandle PW_GET_LIBRARY_VERSION = downcall("pw_get_library_version",
                FunctionDescriptor.of(PTR));

        // Thread loop, spa/utils/result.h returns negative errno on failure.
        static final MethodHandle PW_THREAD_LOOP_NEW = downcall("pw_thread_loop_new",
                FunctionDescriptor.of(PTR, PTR, PTR));
        static final MethodHandle PW_THREAD_LOOP_DESTROY = downcall("pw_thread_loop_destroy",
                FunctionDescriptor.ofVoid(PTR));
        static final MethodHandle PW_THREAD_LOOP_GET_LOOP = downcall("pw_thread_loop_get_loop",
                FunctionDescriptor.of(PTR, PTR));
        static final MethodHandle PW_THREAD_LOOP_START = downcall("pw_thread_loop_start",
                FunctionDescriptor.of(INT, PTR));
        static final MethodHandle PW_THREAD_LOOP_STOP = downcall("pw_thread_loop_stop",
                FunctionDescriptor.ofVoid(PTR));
        static final MethodHandle PW_THREAD_LOOP_LOCK = downcall("pw_thread_loop_lock",
                FunctionDescriptor.ofVoid(PTR));
        static final MethodHandle PW_THREAD_LOOP_UNLOCK = downcall("pw_thread_loop_unlock",
                FunctionDescriptor.ofVoid(PTR));
        static final MethodHandle PW_THREAD_LOOP_SIGNAL = downcall("pw_thread_loop_signal",
                FunctionDescriptor.ofVoid(PTR, BOOL));
        static final MethodHandle PW_THREAD_LOOP_TIMED_WAIT = downcall("pw_thread_loop_timed_wait",
                FunctionDescriptor.of(INT, PTR, INT));

        // Context / core / proxy.
        static final MethodHandle PW_CONTEXT_NEW = downcall("pw_context_new",
                FunctionDescriptor.of(PTR, PTR, PTR, LONG));
        static final MethodHandle PW_CONTEXT_CONNECT = downcall("pw_context_connect",
                FunctionDescriptor.of(PTR, PTR, PTR, LONG));
        static final MethodHandle PW_CONTEXT_DESTROY = downcall("pw_context_destroy",
                FunctionDescriptor.ofVoid(PTR));
        static final MethodHandle PW_CORE_DISCONNECT = downcall("pw_core_disconnect",
                FunctionDescriptor.of(INT, PTR));
        static final MethodHandle PW_PROXY_DESTROY = downcall("pw_proxy_destroy",
                FunctionDescriptor.ofVoid(PTR));

        // Properties and the simple stream API.
        static final MethodHandle PW_PROPERTIES_NEW_DICT = downcall("pw_properties_new_dict",
                FunctionDescriptor.of(PTR, PTR));
        static final MethodHandle PW_STREAM_NEW_SIMPLE = downcall("pw_stream_new_simple",
                FunctionDescriptor.of(PTR, PTR, PTR, PTR, PTR, PTR));
        static final MethodHandle PW_STREAM_CONNECT = downcall("pw_stream_connect",
                FunctionDescriptor.of(INT, PTR, INT, INT, INT, PTR, INT));
        static final MethodHandle PW_STREAM_DISCONNECT = downcall("pw_stream_disconnect",
                FunctionDescriptor.of(INT, PTR));
        static final MethodHandle PW_STREAM_DESTROY = downcall("pw_stream_destroy",
                FunctionDescriptor.ofVoid(PTR));
        static final MethodHandle PW_STREAM_SET_ACTIVE = downcall("pw_stream_set_active",
                FunctionDescriptor.of(INT, PTR, BOOL));
        static final MethodHandle PW_STREAM_FLUSH = downcall("pw_stream_flush",
                FunctionDescriptor.of(INT, PTR, BOOL));
        static final MethodHandle PW_STREAM_DEQUEUE_BUFFER = downcall("pw_stream_dequeue_buffer",
                FunctionDescriptor.of(PTR, PTR));
        static final MethodHandle PW_STREAM_QUEUE_BUFFER = downcall("pw_stream_queue_buffer",
                FunctionDescriptor.of(INT, PTR, PTR));

        /**
         * A missing symbol throws while Handles is being initialized, which fails the whole class.
         * Any later access then throws NoClassDefFoundError.
         */
        private static MethodHandle downcall(String name, FunctionDescriptor descriptor) {
            MemorySegment symbol = LOOKUP.find(name).orElseThrow(() ->
                    new UnsatisfiedLinkError("libpipewire: unresolved symbol " + name));
            return LINKER.downcallHandle(symbol, descriptor);
        }
    }

    /** Returns true when libpipewire can be loaded and the stream API is present. */
    static boolean isAvailable() {
        try {
            // Touching LOOKUP initializes all of Handles, including every downcall. A missing
            // library or any missing symbol therefore surfaces here as an initialization error and
            // yields false, on this call and on every later one.
            return Handles.LOOKUP != null;
        } catch (Throwable t) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Core wrappers.  Every method returns the C return code unchanged.
    // ------------------------------------------------------------------

    static void init() {
        // argc and argv are both NULL, so no command-line options are passed.
        invokeVoid(Handles.PW_INIT, MemorySegment.NULL, MemorySegment.NULL);
    }

    static String libraryVersion() {
        MemorySegment version = (MemorySegment) invoke(Handles.PW_GET_LIBRARY_VERSION);
        // A null char* comes back as null instead of throwing.
        return cString(version);
    }

    static MemorySegment threadLoopNew(MemorySegment name) {
        // The second argument is NULL properties.
        return (MemorySegment) invoke(Handles.PW_THREAD_LOOP_NEW, name, MemorySegment.NULL);
    }

    static void threadLoopDestroy(MemorySegment loop) {
        invokeVoid(Handles.PW_THREAD_LOOP_DESTROY, loop);
    }

    static MemorySegment threadLoopGetLoop(MemorySegment loop) {
        return (MemorySegment) invoke(Handles.PW_THREAD_LOOP_GET_LOOP, loop);
    }

    static int threadLoopStart(MemorySegment loop) {
        return (int) invoke(Handles.PW_THREAD_LOOP_START, loop);
    }

    static void threadLoopStop(MemorySegment loop) {
        invokeVoid(Handles.PW_THREAD_LOOP_STOP, loop);
    }

    static void threadLoopLock(MemorySegment loop) {
        invokeVoid(Handles.PW_THREAD_LOOP_LOCK, loop);
    }

    static void threadLoopUnlock(MemorySegment loop) {
        invokeVoid(Handles.PW_THREAD_LOOP_UNLOCK, loop);
    }

    static void threadLoopSignal(MemorySegment loop, boolean waitForAccept) {
        invokeVoid(Handles.PW_THREAD_LOOP_SIGNAL, loop, waitForAccept);
    }

    static int threadLoopTimedWait(MemorySegment loop, int seconds) {
        // Waits at most the given seconds. The C result is returned unchanged, negative on
        // failure.
        return (int) invoke(Handles.PW_THREAD_LOOP_TIMED_WAIT, loop, seconds);
    }

    static MemorySegment contextNew(MemorySegment loop, MemorySegment properties) {
        // The trailing 0L is the size_t user-data size, passed as a 64-bit long, so no extra user
        // data is reserved.
        return (MemorySegment) invoke(Handles.PW_CONTEXT_NEW, loop, properties, 0L);
    }

    static MemorySegment contextConnect(MemorySegment context, MemorySegment properties) {
        // The trailing 0L is the size_t user-data size, passed as a 64-bit long.
        return (MemorySegment) invoke(Handles.PW_CONTEXT_CONNECT, context, properties, 0L);
    }

    static void contextDestroy(MemorySegment context) {
        invokeVoid(Handles.PW_CONTEXT_DESTROY, context);
    }

    static int coreDisconnect(MemorySegment core) {
        return (int) invoke(Handles.PW_CORE_DISCONNECT, core);
    }

    static void proxyDestroy(MemorySegment proxy) {
        invokeVoid(Handles.PW_PROXY_DESTROY, proxy);
    }

    static MemorySegment propertiesNewDict(MemorySegment dict) {
        return (MemorySegment) invoke(Handles.PW_PROPERTIES_NEW_DICT, dict);
    }

    static MemorySegment streamNewSimple(MemorySegment loop, MemorySegment name,
                                         MemorySegment properties, MemorySegment events,
                                         MemorySegment data) {
        return (MemorySegment) invoke(Handles.PW_STREAM_NEW_SIMPLE, loop, name, properties, events, data);
    }

    static int streamConnect(MemorySegment stream, int direction, int targetId, int flags,
                             MemorySegment params, int paramCount) {
        // targetId is either PW_ID_ANY or an object id. params points to an array of paramCount
        // pointers.
        return (int) invoke(Handles.PW_STREAM_CONNECT, stream, direction, targetId, flags, params, paramCount);
    }

    static int streamDisconnect(MemorySegment stream) {
        return (int) invoke(Handles.PW_STREAM_DISCONNECT, stream);
    }

    static void streamDestroy(MemorySegment stream) {
        invokeVoid(Handles.PW_STREAM_DESTROY, stream);
    }

    static int streamSetActive(MemorySegment stream, boolean active) {
        return (int) invoke(Handles.PW_STREAM_SET_ACTIVE, stream, active);
    }

    static int streamFlush(MemorySegment stream, boolean drain) {
        return (int) invoke(Handles.PW_STREAM_FLUSH, stream, drain);
    }

    static MemorySegment streamDequeueBuffer(MemorySegment stream) {
        return (MemorySegment) invoke(Handles.PW_STREAM_DEQUEUE_BUFFER, stream);
    }

    static int streamQueueBuffer(MemorySegment stream, MemorySegment buffer) {
        return (int) invoke(Handles.PW_STREAM_QUEUE_BUFFER, stream, buffer);
    }

    // ------------------------------------------------------------------
    // spa_interface plumbing
    // ------------------------------------------------------------------

    /** {@code void *} stored in {@code spa_interface.data}. */
    static MemorySegment interfaceSelf(MemorySegment iface) {
        // Native pointers arrive with length zero. Reinterpreting to the 32-byte struct makes the
        // read at offset 24 legal.
        return iface.reinterpret(SPA_INTERFACE_SIZE).get(PTR, SPA_INTERFACE_CB_DATA);
    }

    /**
     * Resolves slot {@code index} of the interface's method table and binds it to
     * {@code descriptor}, whose first parameter is the interface's {@code data} pointer.
     */
    static MethodHandle interfaceMethod(MemorySegment iface, int index, FunctionDescriptor descriptor) {
        MemorySegment callbacks = iface.reinterpret(SPA_INTERFACE_SIZE)
                .get(PTR, SPA_INTERFACE_CB_FUNCS);
        // The table is widened just enough to reach the slot. Index 6 needs 56 bytes and reads the
        // pointer at byte 48.
        MemorySegment function = callbacks.reinterpret(8L * (index + 1))
                .get(PTR, 8L * index);
        // A zero slot has no function to bind. Checking here turns it into a Java error at bind
        // time.
        if (function.address() == 0) {
            throw new UnsatisfiedLinkError("libpipewire: interface method slot " + index + " is null");
        }
        // At call time the first argument must be interfaceSelf(iface), not iface itself.
        return LINKER.downcallHandle(function, descriptor);
    }

    // ------------------------------------------------------------------
    // Small helpers shared by the backends.
    // ------------------------------------------------------------------

    /** Reads a NUL-terminated string, returning null for a null pointer. */
    static String cString(MemorySegment pointer) {
        if (pointer == null || pointer.address() == 0) {
            return null;
        }
        // The length is unknown until the NUL, so the segment is widened to the maximum. getString
        // stops at the first zero byte and decodes UTF-8.
        return pointer.reinterpret(Long.MAX_VALUE).getString(0);
    }

    /** Reinterprets a pointer to a known fixed-size structure. */
    static MemorySegment at(MemorySegment pointer, long size) {
        // size must not exceed the real native struct, because reinterpret cannot check it.
        return pointer.reinterpret(size);
    }

    static Object invoke(MethodHandle handle, Object... args) {
        try {
            // Arguments are boxed and adapted to the descriptor types. The caller casts the result
            // to the matching carrier type.
            return handle.invokeWithArguments(args);
        } catch (Throwable t) {
            throw wrap(t);
        }
    }

    static void invokeVoid(MethodHandle handle, Object... args) {
        invoke(handle, args);
    }

    private static RuntimeException wrap(Throwable t) {
        // Unchecked exceptions pass through as they are, and Errors such as UnsatisfiedLinkError
        // are rethrown from inside wrap. Only checked throwables get wrapped.
        if (t instanceof RuntimeException re) {
            return re;
        }
        if (t instanceof Error e) {
            throw e;
        }
        return new IllegalStateException("libpipewire call failed", t);
    }
}
