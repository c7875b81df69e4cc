package com.talravik.audio.desktop;

import com.github.manevolent.ts3j.enums.CodecType;
import com.github.manevolent.ts3j.protocol.packet.PacketBody0Voice;
import com.github.manevolent.ts3j.protocol.packet.PacketBody1VoiceWhisper;
import com.talravik.audio.VoiceOutput;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

/**
 * Desktop {@link VoiceOutput}: decodes incoming Opus voice per sender and plays each sender on
 * its own output line, so everyone is heard simultaneously.
 *
 * Each sender gets a dedicated worker thread that decodes and writes to a dedicated line, so PCM
 * arrives at the line in order. Within a sender, voice and whisper are serialised through that
 * sender's worker. Decode/playback work is confined to the worker, keeping the calling thread
 * responsive.
 */
public final class DesktopVoiceOutput implements VoiceOutput
{
	/**
	 * One sender's pipeline: a native decoder and a dedicated output line, fed serially by a
	 * worker thread.
	 */
	private final class ClientStream
	{
		/**
		 * Voice and whisper for a sender share this stream, so both reach the line in arrival
		 * order through one worker.
		 */
		final int clientId;
		final AudioPlayback line;
		/** Channel count of this sender's dedicated line (from its own format). */
		final int lineChannels;
		final ExecutorService worker;
		final float[] pcm = new float[MAX_FRAME * MAX_CHANNELS];
		/**
		 * pcm and out are reused across packets by the worker; out only grows, to the largest
		 * packet seen.
		 */
		byte[] out = new byte[0];
		OpusDecoder decoder;
		int decoderChannels;
		volatile boolean talking;
		/** Time of the last packet routed to this sender. */
		volatile long lastPacketNanos;

		ClientStream(int clientId) throws Exception
		{
			this.clientId = clientId;
			// The device name is read when the stream is created, so setOutputDevice affects only
			// senders whose stream is opened afterwards.
			this.line = AudioDevices.openPlayback(outputDevice, MAX_CHANNELS);
			// The line may open with fewer channels than requested; decodeAndPlay converts to
			// whatever count the line reports.
			this.lineChannels = line.channels();
			line.start();
			this.worker = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "ts3j-play-" + clientId);
				// Daemon, so an idle sender's worker does not keep the JVM alive.
				t.setDaemon(true);
				return t;
			});
		}

		/**
		 * Voice and music codecs decode with different channel counts (1 and 2), so a codec switch
		 * replaces the decoder and loses its history.
		 */
		OpusDecoder decoderFor(int codecChannels)
		{
			if (decoder == null || decoderChannels != codecChannels)
			{
				if (decoder != null)
				{
					decoder.close();
				}
				decoder = new OpusDecoder(AudioDevices.SAMPLE_RATE, MAX_FRAME, codecChannels);
				decoderChannels = codecChannels;
			}
			return decoder;
		}

		void close()
		{
			// shutdownNow discards packets still queued for this sender.
			worker.shutdownNow();
			line.close();
			// Waits for a decode the worker may still be running, as the decoder's methods are
			// synchronized.
			if (decoder != null)
			{
				decoder.close();
			}
		}
	}

	/**
	 * Largest Opus frame: 120 ms at 48 kHz is 5760 samples per channel; pcm holds that for two
	 * channels, 11520 floats.
	 */
	private static final int MAX_FRAME = 5760;
	private static final int MAX_CHANNELS = 2;

	private final Map<Integer, ClientStream> streams = new ConcurrentHashMap<>();
	private final Set<Integer> mutedClients = ConcurrentHashMap.newKeySet();
	private volatile String outputDevice;
	private volatile double masterVolume = 1.0;
	private volatile boolean deafened = false;
	private volatile BiConsumer<Integer, Boolean> talkListener;

	public DesktopVoiceOutput(String outputDevice)
	{
		this.outputDevice = outputDevice;
	}

	@Override
	public void setTalkListener(BiConsumer<Integer, Boolean> listener)
	{
		this.talkListener = listener;
	}

	@Override
	public void setMasterVolume(double volume)
	{
		// Clamped to 0–2; values above 1 amplify, and decodeAndPlay clips the result.
		masterVolume = Math.max(0.0, Math.min(2.0, volume));
	}

	@Override
	public void setDeafened(boolean deafened)
	{
		this.deafened = deafened;
		if (deafened)
		{
			for (ClientStream s : streams.values())
			{
				markTalking(s, false);
			}
		}
	}

	@Override
	public boolean isDeafened()
	{
		return deafened;
	}

	@Override
	public void setClientMuted(int clientId, boolean muted)
	{
		// Muting only filters packets routed afterwards; packets already queued still play.
		if (muted)
		{
			mutedClients.add(clientId);
			// Its end marker is filtered too, so the talking state ends here, as on deafen.
			ClientStream s = streams.get(clientId);
			if (s != null)
			{
				markTalking(s, false);
			}
		}
		else
		{
			mutedClients.remove(clientId);
		}
	}

	@Override
	public boolean isClientMuted(int clientId)
	{
		return mutedClients.contains(clientId);
	}

	@Override
	public void setOutputDevice(String name)
	{
		this.outputDevice = name;
	}

	@Override
	public void handleVoice(PacketBody0Voice voice)
	{
		route(voice.getClientId(), voice.getCodecType(), voice.getCodecData());
	}

	@Override
	public void handleWhisper(PacketBody1VoiceWhisper whisper)
	{
		route(whisper.getClientId(), whisper.getCodecType(), whisper.getCodecData());
	}

	private static int channelsFor(CodecType codec)
	{
		return codec == CodecType.OPUS_MUSIC ? 2 : 1;
	}

	/** Queues a voice packet for the sender's worker; ends the sender on EOT (null or empty payload). */
	private void route(int clientId, CodecType codec, byte[] data)
	{
		if (deafened)
		{
			return;
		}
		if (mutedClients.contains(clientId))
		{
			return;
		}
		ClientStream stream = streams.get(clientId);
		if (stream == null)
		{
			try
			{
				stream = new ClientStream(clientId);
				// Two packets for a new sender can race here; the losing stream is closed so only
				// one line and worker exist per sender.
				ClientStream existing = streams.putIfAbsent(clientId, stream);
				if (existing != null)
				{
					stream.close();
					stream = existing;
				}
			}
			catch (Exception e)
			{
				// Opening the line failed and nothing was stored, so the next packet from this
				// sender tries again.
				return;
			}
		}
		final ClientStream target = stream;
		target.lastPacketNanos = System.nanoTime();

		if (data == null || data.length == 0)
		{
			// Queued behind the sender's pending packets, so the end marker takes effect only
			// after they play; drain then blocks this worker until the line's buffer is empty. A
			// packet routed after it means the sender spoke again, and the talking state stays.
			final long endNanos = target.lastPacketNanos;
			submit(target, () -> {
				try
				{
					target.line.drain();
				}
				catch (Exception e)
				{
				}
				if (target.decoder != null)
				{
					target.decoder.reset();
				}
				if (target.lastPacketNanos == endNanos)
				{
					markTalking(target, false);
				}
			});
			return;
		}

		// Raised on the calling thread so the listener hears of speech before decoding; the
		// matching false is raised on the worker.
		markTalking(target, true);
		final int channels = channelsFor(codec);
		submit(target, () -> decodeAndPlay(target, channels, data));
	}

	/** Queues {@code task} on the sender's worker, unless removeClient or shutdown closed it meanwhile. */
	private static void submit(ClientStream stream, Runnable task)
	{
		try
		{
			stream.worker.submit(task);
		}
		catch (RejectedExecutionException e)
		{
			// The sender's stream is closed: the packet is dropped.
		}
	}

	private void decodeAndPlay(ClientStream stream, int channels, byte[] data)
	{
		try
		{
			float[] pcm = stream.pcm;
			OpusDecoder decoder = stream.decoderFor(channels);
			int frames = decoder.decode(data, pcm);
			// Read once so the whole packet uses one volume.
			double vol = masterVolume;
			/* Write to this sender's dedicated line, in that line's channel count: mono is
			 * duplicated across stereo, stereo is averaged down. */
			int lineChannels = stream.lineChannels;
			// 16-bit samples: e.g. 960 frames on a stereo line need 960 × 2 × 2 = 3840 bytes.
			int bytes = frames * lineChannels * 2;
			if (stream.out.length < bytes)
			{
				stream.out = new byte[bytes];
			}
			byte[] out = stream.out;
			int k = 0;
			for (int i = 0; i < frames; i++)
			{
				for (int c = 0; c < lineChannels; c++)
				{
					double v;
					if (channels == lineChannels)
					{
						v = pcm[i * channels + c];
					}
					else if (channels == 1)
					{
						v = pcm[i];
					}
					else
					{
						double sum = 0;
						for (int s = 0; s < channels; s++)
						{
							sum += pcm[i * channels + s];
						}
						v = sum / channels;
					}
					v *= vol;
					// Clip before scaling so v * Short.MAX_VALUE stays within the short range.
					if (v > 1.0)
					{
						v = 1.0;
					}
					else if (v < -1.0)
					{
						v = -1.0;
					}
					short s = (short) Math.round(v * Short.MAX_VALUE);
					// Little-endian: low byte first.
					out[k] = (byte) (s & 0xFF);
					out[k + 1] = (byte) ((s >> 8) & 0xFF);
					k += 2;
				}
			}
			stream.line.write(out, 0, bytes);
		}
		catch (Exception e)
		{
			/* codec or line error: drop this packet */
		}
	}

	private void markTalking(ClientStream stream, boolean talking)
	{
		// The listener fires only on a change, so a stream of packets reports talking once.
		if (stream.talking == talking)
		{
			return;
		}
		stream.talking = talking;
		BiConsumer<Integer, Boolean> l = talkListener;
		if (l != null)
		{
			l.accept(stream.clientId, talking);
		}
	}

	@Override
	public void removeClient(int clientId)
	{
		ClientStream s = streams.remove(clientId);
		if (s != null)
		{
			s.close();
		}
	}

	@Override
	public void shutdown()
	{
		for (ClientStream s : streams.values())
		{
			s.close();
		}
		streams.clear();
	}
}
