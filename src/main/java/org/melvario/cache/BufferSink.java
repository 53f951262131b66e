/*
 * Collects every chunk passed to accept into a GrowableBuffer, creating a fresh buffer when none
 * is given, so toByteArray can return all the bytes accepted so far.
 */
package org.melvario.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BufferSink implements ByteSink<byte[]>
{

	@NonNull
	private final GrowableBuffer buffer;

	public BufferSink( @Nullable GrowableBuffer buffer )
	{
		this.buffer = buffer != null ? buffer : new GrowableBuffer();
	}

	@Override
	public boolean accept( @NonNull byte[] data, int length )
	{
		buffer.append( data, length );
		return true;
	}

	@Override
	public boolean isDone()
	{
		// Trims the backing array to the written size; the returned array is dropped.
		buffer.toByteArray();
		return true;
	}

	public byte[] toByteArray()
	{
		return buffer.toByteArray();
	}

}
