package org.melvario.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Compares two files.
 *
 * Files are compared by only whether objects are directories or not and then compare names.
 *
 * Files are sorted first directories, second files. Files are sorted in alphabetical order.
 *
 */
public class FileNameComparator implements Comparator
{

	private final boolean reverse;

	public FileNameComparator( boolean reverse )
	{
		this.reverse = reverse;
	}

	@Override
	public int compare( Object fileOne, Object fileTwo )
	{
		File one = ( File ) fileOne;
		File two = ( File ) fileTwo;
		return compareFiles( one, two );
	}

	/**
	 * Directories sort before files. Entries of the same kind are ordered by lower-cased name.
	 */
	public int compareFiles( File one, File two )
	{
		int result;
		if( one.isDirectory() == two.isDirectory() )
		{
			result = one.getName().toLowerCase().compareTo( two.getName().toLowerCase() );
		}
		else
		{
			result = one.isDirectory() ? - 1 : 1;
		}
		// Reverse negates every result, so it also moves files ahead of directories.
		return reverse ? 0 - result : result;
	}
}
