/*
 * Unchecked error for a file that could not be created, with the message "create file failed: "
 * plus the path and any cause.
 */
package org.melvario.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * File can not be created
 */
public class CreateFileException extends RuntimeException
{

	private final String path;

	public CreateFileException( @NonNull String path )
	{
		this( path, null );
	}

	public CreateFileException( @NonNull String path, @Nullable Throwable e )
	{
		super( "create file failed: " + path, e );
		this.path = path;
	}

}
