/*
 * Adapts a Java Sound SourceDataLine to AudioPlayback; write, drain and close swallow any
 * Exception, so a failing line silently drops audio instead of throwing.
 */
package com.talravik.audio.desktop;

import javax.sound.sampled.SourceDataLine;

/**
 * {@link AudioPlayback} over a {@link SourceDataLine}.
 */
final class JavaSoundPlayback implements AudioPlayback
{
	private final SourceDataLine line;

	JavaSoundPlayback(SourceDataLine line)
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
	public void write(byte[] buffer, int offset, int length)
	{
		try
		{
			line.write(buffer, offset, length);
		}
		catch (Exception ignored)
		{
		}
	}

	@Override
	public void drain()
	{
		try
		{
			// Blocks until the line's queued audio has finished playing.
			line.drain();
		}
		catch (Exception ignored)
		{
		}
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
