/*
 * Gathers bytes in an array that grows on demand, with size counting the valid leading bytes.
 * toByteArray trims the array to size and keeps the trimmed array as the new backing store.
 */
package org.melvario.cache;

import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * Byte buffer that grows in size automatically.
 *
 */
@SuppressWarnings("unused")
public class GrowableBuffer
{

	private byte[] buffer;
	private int size;
	private int growStep = 1024;

	public GrowableBuffer( int initialSize )
	{
		buffer = new byte[ initialSize > 0 ? initialSize : 1024 ];
		size = 0;
	}

	public GrowableBuffer()
	{
		this( 1024 );
	}

	public byte[] toByteArray()
	{
		if( buffer.length == size )
		{
			return buffer;
		}
		byte[] b = new byte[ size ];
		System.arraycopy( buffer, 0, b, 0, size );
		buffer = b;
		return b;
	}

	public int getSize()
	{
		return size;
	}

	public GrowableBuffer append( @NonNull byte[] data )
	{
		return append( data, data.length );
	}

	public GrowableBuffer append( @NonNull byte[] data, int length )
	{
		if( size + length > buffer.length )
		{
			// the grow step doubles until it reaches 1 MB
			if( growStep < ( 1 << 20 ) )
			{
				// E.g. a new 1024-byte buffer taking 2000 bytes: growStep becomes max(1024, 2000)
				// * 2 = 4000, and the array grows to max(5024, 2000) = 5024.
				growStep = Math.max( growStep, data.length ) * 2;
			}
			buffer = Arrays.copyOf( buffer, Math.max( buffer.length + growStep, size + length ) );
		}
		System.arraycopy( data, 0, buffer, size, length );
		size += length;
		return this;
	}

	/**
	 * Takes the given array itself as the backing store, with all of it counted as written.
	 */
	public void setBuffer( @NonNull byte[] buffer )
	{
		this.buffer = buffer;
		size = this.buffer.length;
	}

	public void reset()
	{
		buffer = new byte[1024];
		size = 0;
	}

}
