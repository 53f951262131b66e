/*
 * Writes copied chunks through a BufferedOutputStream, reporting the running byte count to a
 * tracker when both listener and tracker are given. A write failure latches; isDone flushes and
 * closes the stream, so one sink serves one copy.
 */
package org.melvario.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.melvario.util.Progress;
import org.melvario.util.ProgressTracker;

@SuppressWarnings("unchecked")
public class OutputStreamSink implements ByteSink<Boolean> {

	/**
	 * Running total of accepted bytes, reported as the current progress value.
	 */
	private long bytesWritten = 0;
	@NonNull
	private final BufferedOutputStream out;
	@Nullable
	private final ProgressTracker<String, String> progress;
	@Nullable
	private final FileUtils.ProgressListener listener;
	private boolean failed = false;

	public OutputStreamSink(@NonNull OutputStream out, @Nullable FileUtils.ProgressListener listener,
			@Nullable ProgressTracker<String, String> progress) {
		this.out = new BufferedOutputStream(out);
		this.listener = listener;
		this.progress = progress;
	}

	public OutputStreamSink(@NonNull OutputStream out) {
		this(out, null, null);
	}

	@Override
	public boolean accept(@NonNull byte[] chunk, int length) {
		if (failed) {
			return false;
		}
		try {
			out.write(chunk, 0, length);
		} catch (IOException e) {
			failed = true;
			return false;
		}
		bytesWritten += length;
		// Reporting reuses the key and max of the tracker's last update, so nothing is reported
		// until one exists.
		if (listener != null && progress != null) {
			Progress lastUpdate = progress.getLastUpdate();
			if (lastUpdate != null) {
				((ProgressTracker) progress).updateProgress(lastUpdate.getKey(), lastUpdate.getMax(), bytesWritten,
						(String) null);
			}
		}
		return true;
	}

	@Override
	public boolean isDone() {
		if (failed) {
			return false;
		}
		try {
			out.flush();
			// This also closes the wrapped stream.
			out.close();
		} catch (IOException e) {
			failed = true;
		}
		return !failed;
	}
}
