package com.talravik.audio.desktop;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * float-PCM Opus encoder backed by {@link Opus} (libopus via FFM).
 *
 * <p>A single Arena holds all memory and is closed by {@link #close()}. Synchronous
 * operation: encode() copies its input into a preallocated native PCM buffer, encodes, then copies
 * the result into a newly allocated packet array.</p>
 *
 * <p>libopus reports a NULL encoder handle or a non-zero error code on failure; that is checked
 * explicitly.</p>
 */
public final class OpusEncoder implements AutoCloseable
{
	private static final int MAX_PACKET_BYTES = 4096;

	private final Arena arena = Arena.ofShared();
	private final MemorySegment handle;
	private final MemorySegment pcmBuffer;
	private final MemorySegment packetBuffer;
	private final int frameSize;
	private final int channels;
	/* close() tears the native handle and arena down only once an in-flight encode() or ctl
	 * returns. */
	private final Object lock = new Object();
	private boolean closed;

	/**
	 * @param sampleRate  sample rate in Hz
	 * @param frameSize   samples per channel per frame
	 * @param channels    1 = mono, 2 = stereo
	 * @param application one of the {@code Opus.OPUS_APPLICATION_*} values
	 */
	public OpusEncoder(int sampleRate, int frameSize, int channels, int application)
	{
		this.frameSize = frameSize;
		this.channels = channels;

		MemorySegment error = arena.allocate(ValueLayout.JAVA_INT);
		MemorySegment created = Opus.encoderCreate(sampleRate, channels, application, error);
		int errorCode = error.get(ValueLayout.JAVA_INT, 0);
		// Either signal counts as failure; the arena is closed here because no object will exist
		// to close it.
		if (created.address() == 0 || errorCode != 0)
		{
			arena.close();
			throw new IllegalStateException(
					"opus_encoder_create failed: " + Opus.strerror(errorCode));
		}
		this.handle = created;

		/* one frame of interleaved float PCM */
		this.pcmBuffer = arena.allocate(ValueLayout.JAVA_FLOAT, (long) frameSize * channels);
		this.packetBuffer = arena.allocate(MAX_PACKET_BYTES);
	}

	/** Target bitrate in bits/s. */
	public void setBitrate(int bitsPerSecond)
	{
		ctl(Opus.OPUS_SET_BITRATE_REQUEST, bitsPerSecond);
	}

	/** Encoder complexity, clamped to 0–10. */
	public void setComplexity(int complexity)
	{
		// Clamped to the 0–10 range libopus accepts; bitrate and signal are passed unchecked, and
		// ctl throws if libopus rejects them.
		ctl(Opus.OPUS_SET_COMPLEXITY_REQUEST, Math.max(0, Math.min(10, complexity)));
	}

	public void setVbr(boolean vbr)
	{
		ctl(Opus.OPUS_SET_VBR_REQUEST, vbr ? 1 : 0);
	}

	public void setInbandFec(boolean fec)
	{
		ctl(Opus.OPUS_SET_INBAND_FEC_REQUEST, fec ? 1 : 0);
	}

	public void setExpectedPacketLoss(int percent)
	{
		ctl(Opus.OPUS_SET_PACKET_LOSS_PERC_REQUEST, Math.max(0, Math.min(100, percent)));
	}

	public void setSignal(int signal)
	{
		ctl(Opus.OPUS_SET_SIGNAL_REQUEST, signal);
	}

	private void ctl(int request, int value)
	{
		synchronized (lock)
		{
			if (closed)
			{
				// After close, settings are silently ignored, whereas encode() throws.
				return;
			}
			int r = Opus.encoderCtl(handle, request, value);
			if (r < 0)
			{
				throw new IllegalStateException(
						"opus_encoder_ctl(" + request + ") failed: " + Opus.strerror(r));
			}
		}
	}

	/**
	 * Encodes one frame of interleaved float PCM. {@code pcm.length} must equal
	 * {@code frameSize × channels}.
	 */
	public byte[] encode(float[] pcm)
	{
		int expected = frameSize * channels;
		// Exact length required: e.g. 20 ms at 48 kHz stereo is 960 × 2 = 1920 floats.
		if (pcm.length != expected)
		{
			throw new IllegalArgumentException("expected " + expected + " samples, got " + pcm.length);
		}
		synchronized (lock)
		{
			if (closed)
			{
				throw new IllegalStateException("encoder closed");
			}
			MemorySegment.copy(pcm, 0, pcmBuffer, ValueLayout.JAVA_FLOAT, 0, expected);
			// MAX_PACKET_BYTES caps the output; libopus returns a negative code if the frame
			// cannot fit.
			int len = Opus.encodeFloat(handle, pcmBuffer, frameSize, packetBuffer, MAX_PACKET_BYTES);
			if (len < 0)
			{
				throw new IllegalStateException("opus_encode_float failed: " + Opus.strerror(len));
			}
			// Copied into a fresh array so the caller can keep it while the next encode reuses the
			// native buffer.
			byte[] packet = new byte[len];
			MemorySegment.copy(packetBuffer, ValueLayout.JAVA_BYTE, 0, packet, 0, len);
			return packet;
		}
	}

	@Override
	public void close()
	{
		synchronized (lock)
		{
			if (closed)
			{
				return;
			}
			closed = true;
			// Inside the lock so no encode or ctl is using the handle or buffers while they are
			// freed.
			Opus.encoderDestroy(handle);
			arena.close();
		}
	}
}
