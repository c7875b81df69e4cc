/*
 * Adapts a Java Sound TargetDataLine to AudioCapture: the channel count comes from the line's
 * format, and reads loop until the request is filled.
 */
package com.talravik.audio.desktop;

import javax.sound.sampled.TargetDataLine;

/**
 * {@link AudioCapture} over a {@link TargetDataLine}.
 */
final class JavaSoundCapture implements AudioCapture
{
	private final TargetDataLine line;

	JavaSoundCapture(TargetDataLine line)
	{
		this.line = line;
	}

	@Override
	public int channels()
	{
		return line.getFormat().getChannels();
	}

	@Override
	public void start()
	{
		line.start();
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
	{
		int read = 0;
		// A single line read may return fewer bytes than asked, so this repeats; an exception or
		// non-positive count ends early with the bytes gathered, so callers must compare the
		// result with length.
		while (read < length)
		{
			int n;
			try
			{
				n = line.read(buffer, offset + read, length - read);
			}
			catch (Exception e)
			{
				return read;
			}
			if (n <= 0)
			{
				break;
			}
			read += n;
		}
		return read;
	}

	@Override
	public void close()
	{
		try
		{
			line.stop();
			line.close();
		}
		catch (Exception ignored)
		{
		}
	}
}
