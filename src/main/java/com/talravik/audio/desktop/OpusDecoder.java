package com.talravik.audio.desktop;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * float-PCM Opus decoder backed by {@link Opus} (libopus via FFM).
 *
 * <p>decode() is synchronous: packet bytes are copied into a preallocated native buffer, decoded,
 * and the PCM is copied into the caller's float array within the call. All native memory lives in
 * one arena that close() releases. decode(), reset() and close() are synchronized, so a close() on
 * another thread waits for a decode in progress.</p>
 */
public final class OpusDecoder implements AutoCloseable
{
	/**
	 * Larger packets are rejected before they are copied into the native buffer.
	 */
	private static final int MAX_PACKET_BYTES = 4096;

	/**
	 * Shared arena, so the decoder can be created on one thread and used or closed on another.
	 */
	private final Arena arena = Arena.ofShared();
	private final MemorySegment handle;
	private final MemorySegment packetBuffer;
	private final MemorySegment pcmBuffer;
	private final int frameSize;
	private final int channels;
	private boolean closed;

	public OpusDecoder(int sampleRate, int frameSize, int channels)
	{
		this.frameSize = frameSize;
		this.channels = channels;

		MemorySegment error = arena.allocate(ValueLayout.JAVA_INT);
		MemorySegment created = Opus.decoderCreate(sampleRate, channels, error);
		int errorCode = error.get(ValueLayout.JAVA_INT, 0);
		if (created.address() == 0 || errorCode != 0)
		{
			// The arena is released before throwing, since no object is returned whose close()
			// could free it.
			arena.close();
			throw new IllegalStateException(
					"opus_decoder_create failed: " + Opus.strerror(errorCode));
		}
		this.handle = created;

		this.packetBuffer = arena.allocate(MAX_PACKET_BYTES);
		/* decoded PCM: frameSize samples per channel, interleaved float */
		this.pcmBuffer = arena.allocate(ValueLayout.JAVA_FLOAT, (long) frameSize * channels);
	}

	/**
	 * Decodes one packet into {@code out}.
	 *
	 * @param packet the Opus payload; {@code null} or an empty array signals loss
	 *               (packet loss concealment)
	 * @param out    receives interleaved float samples; must be at least
	 *               {@code frameSize × channels} long
	 * @return the number of decoded samples per channel
	 */
	public synchronized int decode(byte[] packet, float[] out)
	{
		if (closed)
		{
			throw new IllegalStateException("decoder closed");
		}
		// A null packet passes NULL and an empty one passes length 0; libopus treats either as a
		// lost packet and conceals it.
		MemorySegment data = MemorySegment.NULL;
		int len = 0;
		if (packet != null)
		{
			if (packet.length > MAX_PACKET_BYTES)
			{
				throw new IllegalArgumentException("packet too large: " + packet.length);
			}
			MemorySegment.copy(packet, 0, packetBuffer, ValueLayout.JAVA_BYTE, 0, packet.length);
			data = packetBuffer;
			len = packet.length;
		}
		// decode_fec is 0: in-band FEC data is never used when decoding.
		int samples = Opus.decodeFloat(handle, data, len, pcmBuffer, frameSize, 0);
		if (samples < 0)
		{
			throw new IllegalStateException("opus_decode_float failed: " + Opus.strerror(samples));
		}
		// Only decoded samples are copied: e.g. a 20 ms mono packet gives 960 floats, and the rest
		// of out is left unchanged.
		MemorySegment.copy(pcmBuffer, ValueLayout.JAVA_FLOAT, 0, out, 0, samples * channels);
		return samples;
	}

	/**
	 * Clears the decoder history so the next packet decodes as if it were the first. Called when a
	 * sender stops talking, so a later utterance does not continue from the previous one's state.
	 * Safe to call after {@link #close()} (no-op).
	 */
	public synchronized void reset()
	{
		if (closed)
		{
			return;
		}
		Opus.decoderCtl(handle, Opus.OPUS_RESET_STATE, 0);
	}

	public int getChannels()
	{
		return channels;
	}

	@Override
	public synchronized void close()
	{
		if (closed)
		{
			return;
		}
		closed = true;
		Opus.decoderDestroy(handle);
		arena.close();
	}
}
