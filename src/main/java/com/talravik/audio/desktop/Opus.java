package com.talravik.audio.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Thin FFM bindings to libopus for the desktop runtime, with no third-party native wrapper.
 *
 * <h2>libopus loading</h2>
 * <p>Symbols are resolved from a native library located in three steps, in order:</p>
 * <ol>
 *   <li><b>System library</b> — {@code opus.dll} / {@code libopus.*.dylib} / {@code libopus.so.0},
 *       resolved by the platform's library search.</li>
 *   <li><b>Bundled library</b> — a copy on the classpath under a platform directory, extracted to
 *       a temporary directory that is deleted when the JVM exits.</li>
 *   <li>{@link UnsatisfiedLinkError}, so a missing codec fails loudly at link time rather than
 *       mid-call.</li>
 * </ol>
 *
 * <p>Only the handful of opaque-struct entry points needed are bound.</p>
 */
public final class Opus
{
	private Opus()
	{
	}

	// --- opus_defines.h ------------------------------------------------------------------------

	public static final int OPUS_APPLICATION_VOIP = 2048;
	public static final int OPUS_APPLICATION_AUDIO = 2049;
	public static final int OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051;

	/* CTL request ids. */
	public static final int OPUS_SET_BITRATE_REQUEST = 4002;
	public static final int OPUS_SET_VBR_REQUEST = 4006;
	public static final int OPUS_SET_COMPLEXITY_REQUEST = 4010;
	public static final int OPUS_SET_INBAND_FEC_REQUEST = 4012;
	public static final int OPUS_SET_PACKET_LOSS_PERC_REQUEST = 4014;
	public static final int OPUS_SET_SIGNAL_REQUEST = 4024;
	/**
	 * Takes no argument, but decoderCtl still passes a value because the bound signature always
	 * carries one variadic int.
	 */
	public static final int OPUS_RESET_STATE = 4028;

	public static final int OPUS_AUTO = -1000;

	/* OPUS_SIGNAL values consumed by OPUS_SET_SIGNAL_REQUEST. */
	public static final int OPUS_SIGNAL_VOICE = 3001;
	public static final int OPUS_SIGNAL_MUSIC = 3002;

	// --- layouts & linker ----------------------------------------------------------------------

	private static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT;
	private static final AddressLayout PTR = ValueLayout.ADDRESS;

	private static final Linker LINKER = Linker.nativeLinker();
	/**
	 * Resolved during class initialization: if no library loads, the first use of Opus throws
	 * UnsatisfiedLinkError and later uses fail with NoClassDefFoundError.
	 */
	private static final SymbolLookup LOOKUP = NativeLibraries.loadOpus();

	// --- downcall handles ----------------------------------------------------------------------

	// OpusEncoder *opus_encoder_create(int Fs, int channels, int application, int *error)
	private static final MethodHandle ENCODER_CREATE = downcall("opus_encoder_create",
			FunctionDescriptor.of(PTR, INT, INT, INT, PTR));

	// int opus_encode_float(OpusEncoder *st, const float *pcm, int frame_size,
	//                       unsigned char *data, int max_data_bytes)
	private static final MethodHandle ENCODE_FLOAT = downcall("opus_encode_float",
			FunctionDescriptor.of(INT, PTR, PTR, INT, PTR, INT));

	// void opus_encoder_destroy(OpusEncoder *st)
	private static final MethodHandle ENCODER_DESTROY = downcall("opus_encoder_destroy",
			FunctionDescriptor.ofVoid(PTR));

	// OpusDecoder *opus_decoder_create(int Fs, int channels, int *error)
	private static final MethodHandle DECODER_CREATE = downcall("opus_decoder_create",
			FunctionDescriptor.of(PTR, INT, INT, PTR));

	// int opus_decode_float(OpusDecoder *st, const unsigned char *data, int len,
	//                       float *pcm, int frame_size, int decode_fec)
	private static final MethodHandle DECODE_FLOAT = downcall("opus_decode_float",
			FunctionDescriptor.of(INT, PTR, PTR, INT, PTR, INT, INT));

	// void opus_decoder_destroy(OpusDecoder *st)
	private static final MethodHandle DECODER_DESTROY = downcall("opus_decoder_destroy",
			FunctionDescriptor.ofVoid(PTR));

	// const char *opus_strerror(int error)
	private static final MethodHandle STRERROR = downcall("opus_strerror",
			FunctionDescriptor.of(PTR, INT));

	// const char *opus_get_version_string(void)
	private static final MethodHandle GET_VERSION_STRING = downcall("opus_get_version_string",
			FunctionDescriptor.of(PTR));

	/* int opus_encoder_ctl(OpusEncoder *st, int request, ...) — variadic, hence the
	 * firstVariadicArg option. Only int-valued requests are used, so pinning the variadic slice
	 * to a single int is safe. */
	private static final MethodHandle ENCODER_CTL_SET = variadicCtl("opus_encoder_ctl");
	private static final MethodHandle DECODER_CTL_SET = variadicCtl("opus_decoder_ctl");

	private static MethodHandle downcall(String symbol, FunctionDescriptor descriptor)
	{
		return LINKER.downcallHandle(find(symbol), descriptor);
	}

	private static MethodHandle variadicCtl(String symbol)
	{
		// firstVariadicArg(2): st and request are fixed parameters, and the third int is passed as
		// a variadic argument, as the C calling convention requires.
		return LINKER.downcallHandle(find(symbol),
				FunctionDescriptor.of(INT, PTR, INT, INT), Linker.Option.firstVariadicArg(2));
	}

	private static MemorySegment find(String symbol)
	{
		// Every symbol is resolved while the class initializes, so one missing entry point fails
		// the whole class rather than a single call.
		return LOOKUP.find(symbol).orElseThrow(
				() -> new UnsatisfiedLinkError("libopus: unresolved symbol " + symbol));
	}

	// --- public calls --------------------------------------------------------------------------

	/**
	 * Creates an encoder. {@code error} is a one-element {@code int} buffer that receives the
	 * result code; a non-zero result (or a NULL return) means creation failed.
	 */
	static MemorySegment encoderCreate(int sampleRate, int channels, int application,
		MemorySegment error)
	{
		try
		{
			// invokeExact needs the cast and argument types to match the descriptor exactly;
			// changing either side alone throws WrongMethodTypeException.
			return (MemorySegment) ENCODER_CREATE.invokeExact(sampleRate, channels, application, error);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	static int encodeFloat(MemorySegment st, MemorySegment pcm, int frameSize,
		MemorySegment data, int maxDataBytes)
	{
		try
		{
			return (int) ENCODE_FLOAT.invokeExact(st, pcm, frameSize, data, maxDataBytes);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	static void encoderDestroy(MemorySegment st)
	{
		try
		{
			ENCODER_DESTROY.invokeExact(st);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	static int encoderCtl(MemorySegment st, int request, int value)
	{
		try
		{
			return (int) ENCODER_CTL_SET.invokeExact(st, request, value);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	static MemorySegment decoderCreate(int sampleRate, int channels, MemorySegment error)
	{
		try
		{
			return (MemorySegment) DECODER_CREATE.invokeExact(sampleRate, channels, error);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	static int decodeFloat(MemorySegment st, MemorySegment data, int len, MemorySegment pcm,
		int frameSize, int decodeFec)
	{
		try
		{
			return (int) DECODE_FLOAT.invokeExact(st, data, len, pcm, frameSize, decodeFec);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	static void decoderDestroy(MemorySegment st)
	{
		try
		{
			DECODER_DESTROY.invokeExact(st);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	static int decoderCtl(MemorySegment st, int request, int value)
	{
		try
		{
			return (int) DECODER_CTL_SET.invokeExact(st, request, value);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	/** Human-readable form of an Opus error code. */
	public static String strerror(int error)
	{
		try
		{
			MemorySegment message = (MemorySegment) STRERROR.invokeExact(error);
			return cString(message);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	/** The libopus version string — diagnostic only. */
	public static String getVersionString()
	{
		try
		{
			MemorySegment version = (MemorySegment) GET_VERSION_STRING.invokeExact();
			return cString(version);
		}
		catch (Throwable t)
		{
			throw wrap(t);
		}
	}

	/**
	 * Reads a NUL-terminated string returned by libopus. The returned segment has zero length, so
	 * it is widened with {@code reinterpret} before {@code getString}.
	 */
	private static String cString(MemorySegment segment)
	{
		// A NULL pointer from libopus becomes null rather than being read.
		if (segment.address() == 0)
		{
			return null;
		}
		return segment.reinterpret(Long.MAX_VALUE).getString(0);
	}

	private static RuntimeException wrap(Throwable t)
	{
		// Runtime exceptions pass through unchanged and Errors are rethrown directly; only checked
		// throwables from invokeExact are wrapped.
		if (t instanceof RuntimeException re)
		{
			return re;
		}
		if (t instanceof Error e)
		{
			throw e;
		}
		return new IllegalStateException("libopus call failed", t);
	}

	// --- runtime loading -----------------------------------------------------------------------

	private static final class NativeLibraries
	{
		/**
		 * Resolves the libopus lookup: the system library first, then the bundled copy. Loaded once,
		 * in the class initialization of {@link Opus}.
		 */
		static SymbolLookup loadOpus()
		{
			// The global arena is never closed, so the loaded library stays mapped for the JVM's
			// lifetime.
			Arena arena = Arena.global();
			for (String name : candidateNames())
			{
				try
				{
					// libraryLookup throws IllegalArgumentException when a name cannot be loaded;
					// the first name that loads wins.
					return SymbolLookup.libraryLookup(name, arena);
				}
				catch (IllegalArgumentException notFound)
				{
					// Expected while probing a candidate; try the next name.
				}
			}
			return SymbolLookup.libraryLookup(extractBundled(), arena);
		}

		/** Library names to try for the current OS, in order. */
		private static List<String> candidateNames()
		{
			String os = System.getProperty("os.name", "").toLowerCase();
			if (os.contains("win"))
			{
				return List.of("opus.dll", "libopus-0.dll", "libopus.dll");
			}
			if (os.contains("mac") || os.contains("darwin"))
			{
				return List.of("libopus.dylib", "libopus.0.dylib");
			}
			return List.of("libopus.so.0", "libopus.so");
		}

		/**
		 * Copies the bundled libopus for this platform to a directory that is deleted when the JVM
		 * exits. Throws {@link UnsatisfiedLinkError} if there is no bundled copy, so the failure is
		 * deterministic rather than surfacing later inside a codec call.
		 */
		private static Path extractBundled()
		{
			// mapLibraryName gives the platform file name, e.g. libopus.so on Linux and opus.dll
			// on Windows.
			String libraryName = System.mapLibraryName("opus");
			for (String directory : platformDirectories())
			{
				String resource = directory + "/" + libraryName;
				try (InputStream in = Opus.class.getClassLoader().getResourceAsStream(resource))
				{
					if (in == null)
					{
						continue;
					}
					Path dir = Files.createTempDirectory("ts3-client-opus");
					// deleteOnExit runs in reverse registration order, so the file registered
					// below is deleted before its directory.
					dir.toFile().deleteOnExit();
					Path file = dir.resolve(libraryName);
					Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
					file.toFile().deleteOnExit();
					return file;
				}
				catch (IOException e)
				{
					// An I/O failure ends the search instead of trying the next directory.
					throw new UnsatisfiedLinkError("failed to extract bundled libopus: " + e);
				}
			}
			throw new UnsatisfiedLinkError("libopus not found on this system and no bundled copy for "
					+ platformDirectories());
		}

		/** Classpath resource directories to probe, most-specific first. */
		private static List<String> platformDirectories()
		{
			String os = System.getProperty("os.name", "").toLowerCase();
			String arch = System.getProperty("os.arch", "").toLowerCase();
			String normalizedArch = switch (arch)
			{
				// Example: os.arch amd64 on Windows probes win32-x86-64; armv7l falls through to
				// arm.
				case "amd64", "x86_64" -> "x86-64";
				case "x86", "i386", "i486", "i586", "i686" -> "x86";
				case "aarch64", "arm64" -> "aarch64";
				default -> arch.startsWith("arm") ? "arm" : arch;
			};
			if (os.contains("win"))
			{
				return List.of("win32-" + normalizedArch);
			}
			if (os.contains("mac") || os.contains("darwin"))
			{
				/* bare "darwin" is a fallback for an architecture-independent copy. */
				return List.of("darwin-" + normalizedArch, "darwin");
			}
			// Linux has a single candidate, with no architecture-independent fallback.
			return List.of("linux-" + normalizedArch);
		}
	}
}
