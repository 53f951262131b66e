package org.melvario.cache;

import android.support.annotation.Nullable;

/**
 * A file or directory could not be written or reached, as when exporting or preparing cache
 * directories.
 */
public class ExportException extends RuntimeException
{
	public ExportException( @Nullable String message, @Nullable Throwable cause )
	{
		super( message, cause );
	}

	public ExportException( @Nullable Throwable cause )
	{
		super( cause );
	}
}
