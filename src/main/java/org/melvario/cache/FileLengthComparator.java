package org.melvario.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Compares two files by length.
 *
 * Files are compared by only whether objects are directories or not, if both are directories
 * names are compared, and if they are both files, their lengths are compared.
 *
 * Files are sorted first directories, second files. Directories are sorted by names.
 * Files are sorted by length (biggest last).
 *
 */
public class FileLengthComparator implements Comparator
{

	private final boolean reverse;

	@Override
	public int compare( Object fileOne, Object fileTwo )
	{
		File one = ( File ) fileOne;
		File two = ( File ) fileTwo;
		return compareFiles( one, two );
	}

	public FileLengthComparator( boolean reverse )
	{
		this.reverse = reverse;
	}

	public int compareFiles( File one, File two )
	{
		int result;

		if( one.isDirectory() && two.isDirectory() )
		{
			// Directory names are compared case-sensitively here, unlike in FileNameComparator.
			result = one.getName().compareTo( two.getName() );
		}
		else if( ! one.isDirectory() && ! two.isDirectory() )
		{
			// The long difference is reduced to -1, 0 or 1 instead of being cast to int, which
			// could overflow for large files.
			long diff = one.length() - two.length();
			if( diff >= 0L )
			{
				result = ( diff <= 0L ) ? 0 : 1;
			}
			else
			{
				result = - 1;
			}
		}
		else
		{
			result = one.isDirectory() ? - 1 : 1;
		}

		// Reverse negates every result, including the order of directories against files.
		return reverse ? 0 - result : result;
	}

}
