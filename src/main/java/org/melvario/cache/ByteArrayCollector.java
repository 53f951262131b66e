/*
 * Accumulates streamed chunks in a GrowableBuffer as a ByteSink. The first append that throws
 * latches closed, after which accept refuses chunks, isDone reports false and getBuffer returns
 * null.
 */
package org.melvario.cache;

import android.support.annotation.NonNull;

public class ByteArrayCollector implements ByteSink<GrowableBuffer> {

	@NonNull
	private GrowableBuffer buffer;
	private boolean closed = false;

	public ByteArrayCollector(int size) {
		this.buffer = new GrowableBuffer(size);
	}

	public ByteArrayCollector() {
		this(0);
	}

	@Override
	public boolean accept(@NonNull byte[] chunk, int length) {
		if (closed) {
			return false;
		}
		try {
			buffer.append(chunk, length);
			return true;
		} catch (Exception e) {
			closed = true;
			return false;
		}
	}

	@Override
	public boolean isDone() {
		return !closed;
	}

	public GrowableBuffer getBuffer() {
		if (closed) {
			return null;
		}
		return buffer;
	}
}
