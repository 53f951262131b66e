/*
 * Checked error for a directory that could not be created, with the message "create dir failed: "
 * plus the path and an optional IOException cause.
 */
package org.melvario.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

public class CreateDirException extends ExportException
{

	private final String path;

	public CreateDirException( @NonNull String path )
	{
		this( path, null );
	}

	public CreateDirException( @NonNull String path, @Nullable IOException e )
	{
		super( "create dir failed: " + path, e );
		this.path = path;
	}

}
