/*
 * Declares how a subclass turns an encoded name into a path; each EncodedName passes its value to
 * ObjectType and keeps a URL-encoded copy as its filename.
 */
package org.melvario.cache;

import android.support.annotation.NonNull;

import org.melvario.model.ObjectType;

import java.net.URLEncoder;

public abstract class PathResolver<D extends PathResolver.EncodedName>
{

	public abstract String buildPath( @NonNull D data );

	public static abstract class EncodedName extends ObjectType
	{

		private final String filename;

		protected EncodedName( @NonNull String name, @NonNull String value )
		{
			super( name, value, value );
			// URLEncoder.encode without a charset uses the platform default encoding, e.g. "a b/c"
			// becomes "a+b%2Fc".
			filename = URLEncoder.encode( value );
		}

		public String getFilename()
		{
			return filename;
		}

	}

	public static abstract class DefaultEncodedName extends EncodedName
	{

		protected DefaultEncodedName( @NonNull String name, @NonNull String value )
		{
			super( name, value );
		}

	}

}
