/*
 * Reads and writes an image file's EXIF date, time, GPS position and altitude through the support
 * library's ExifInterface. Both open and create build an ExifInterfaceAccessor, which loads the
 * file's tags when it is constructed. The setters only change tags in memory, so save must be
 * called afterwards to write them to the file. Dates are parsed and formatted in UTC with static
 * formats shared by all accessors. The readers return -1 or false instead of throwing when a tag
 * is missing or malformed.
 */
package org.melvario.cache;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.melvario.util.ObjectUtils;

public abstract class ExifAccessor
{

	/**
	 * EXIF separates date fields with colons, as in "2019:05:04 14:30:00"; Locale.US keeps the
	 * digits ASCII whatever the device locale.
	 */
	private static SimpleDateFormat dateFormat           = new SimpleDateFormat( "yyyy:MM:dd", Locale.US );
	private static SimpleDateFormat timeFormat           = new SimpleDateFormat( "HH:mm:ss", Locale.US );
	private static SimpleDateFormat dateTimeFormat       = new SimpleDateFormat( "yyyy:MM:dd HH:mm:ss", Locale.US );

	/**
	 * Parsed values are taken as UTC and written stamps are UTC, so a read-back time matches the
	 * millisecond value that was written.
	 */
	static
	{
		dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		timeFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		dateTimeFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	}

	final String path;

	ExifAccessor( @NonNull String path )
	{
		this.path = path;
	}

	/**
	 * Loads the tags already in the file; an IOException from ExifInterface is passed to the
	 * caller.
	 */
	@NonNull
	public static ExifAccessor open( @NonNull String path ) throws IOException
	{
		return create( path );
	}

	@NonNull
	public static ExifAccessor create( @NonNull String path ) throws IOException
	{
		return new ExifInterfaceAccessor( path );
	}

	public abstract long getDateTime();

	public abstract long getGpsDateTime();

	/**
	 * Puts the latitude in location[0] and the longitude in location[1] as signed decimal degrees;
	 * on false, location[0] may already hold the latitude if only the longitude failed.
	 */
	public abstract boolean readLocation( @NonNull double[] location );

	public abstract double getAltitude( float defaulte );

	public abstract void setLocation( double latitude, double longitude );

	public abstract void setAltitude( double altitude );

	public abstract void setGpsDate( long time );

	public abstract void setGpsTime( long time );

	public abstract void save() throws IOException;

	public static class ExifInterfaceAccessor extends ExifAccessor
	{

		@NonNull
		private final ExifInterface exif;

		private ExifInterfaceAccessor( @NonNull String path ) throws IOException
		{
			super( path );
			exif = new ExifInterface( path );
		}

		public static boolean readLocation( ExifInterface exif, double[] location )
		{
			if( exif == null || location == null )
			{
				return false;
			}

			String latitude = exif.getAttribute( ExifInterface.TAG_GPS_LATITUDE );
			String latitudeRef = exif.getAttribute( ExifInterface.TAG_GPS_LATITUDE_REF );
			String longitude = exif.getAttribute( ExifInterface.TAG_GPS_LONGITUDE );
			String longitudeRef = exif.getAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF );

			if( ! ObjectUtils.allNotEmpty( latitude, latitudeRef, longitude, longitudeRef ) )
			{
				return false;
			}

			// parseCoordinate reports every parse problem as IllegalArgumentException, which
			// becomes false here.
			try
			{
				location[ 0 ] = parseCoordinate( latitude, latitudeRef );
				location[ 1 ] = parseCoordinate( longitude, longitudeRef );
			}
			catch( IllegalArgumentException e )
			{
				return false;
			}

			return true;
		}

		/**
		 * Parses three degree, minute and second rationals, e.g. "52/1,30/1,36000/1000" with ref
		 * "S": 52 + 30/60 + 36/3600 = 52.51, negated to -52.51 because the ref is S; W negates
		 * too. A missing part, a non-numeric field or a null ref is rethrown as
		 * IllegalArgumentException.
		 */
		private static double parseCoordinate( String s, String ref )
		{
			double res;
			try
			{
				String[] data = s.split( "," );
				String[] deg = data[ 0 ].split( "/" );
				res = Double.parseDouble( deg[ 0 ].trim() ) / Double.parseDouble( deg[ 1 ].trim() );
				String[] min = data[ 1 ].split( "/" );
				double minutes = Double.parseDouble( min[ 0 ].trim() ) / Double.parseDouble( min[ 1 ].trim() );
				String[] sec = data[ 2 ].split( "/" );
				double seconds = Double.parseDouble( sec[ 0 ].trim() ) / Double.parseDouble( sec[ 1 ].trim() );
				res = res + minutes / 60.0d + seconds / 3600.0d;
				if( ref.equals( "S" ) || ref.equals( "W" ) )
				{
					res = - res;
				}
				return res;
			}
			catch( Exception e )
			{
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Writes the magnitude only, leaving the sign to the ref tags; e.g. -33.5 gives 33
		 * degrees, residual 30.0 minutes, 0 seconds, so "33/1,30/1,0/1000". Seconds are truncated
		 * to whole thousandths, not rounded.
		 */
		private static String formatCoordinate( double d )
		{
			d = Math.abs( d );
			int integer = ( int ) Math.floor( d );
			double residual = d *60.0d - integer *60.0d; // minutes
			int floor = ( int ) Math.floor( residual );
			return String.format( Locale.US, "%1$d/1,%2$d/1,%3$d/1000", integer, floor, ( int ) ( ( residual *60.0d - floor *60.0d ) *1000.0d ) );
		}

		@Override
		public long getDateTime()
		{
			String dateTime = exif.getAttribute( ExifInterface.TAG_DATETIME );
			if( dateTime == null )
			{
				return -1L;
			}

			// Parsing with a ParsePosition returns null on a mismatch instead of throwing, so both
			// that case and a missing tag give -1.
			ParsePosition pp = new ParsePosition( 0 );
			try
			{
				Date date = dateTimeFormat.parse( dateTime, pp );
				if( date == null )
				{
					return -1L;
				}
				long dateTimeValue = date.getTime();
				String subSeconds;
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
				{
					subSeconds = exif.getAttribute( ExifInterface.TAG_SUBSEC_TIME );
				}
				else
				{
					//noinspection deprecation
					subSeconds = exif.getAttribute( ExifInterface.TAG_SUBSEC_TIME );
				}

				// Sub-second digits are divided by ten until they are at most 1000 and then added
				// as milliseconds, e.g. "12345" to 1234 to 123; a non-numeric value is ignored.
				if( subSeconds != null )
				{
					try
					{
						long subSec = Long.valueOf( subSeconds );
						while( subSec > 1000L )
						{
							subSec /= 10L;
						}
						dateTimeValue += subSec;
					}
					catch( NumberFormatException ignored ) {}
				}

				return dateTimeValue;
			}
			catch( IllegalArgumentException e )
			{
				return -1L;
			}
		}

		@Override
		public long getGpsDateTime()
		{
			String date = exif.getAttribute( ExifInterface.TAG_GPS_DATESTAMP );
			String time = exif.getAttribute( ExifInterface.TAG_GPS_TIMESTAMP );
			if( date == null || time == null )
			{
				return -1L;
			}


			// Joining the two stamps with a space lets the combined date-time format parse both at
			// once in UTC.
			String dateTime = date + " " + time;
			ParsePosition pp = new ParsePosition( 0 );

			try
			{
				Date d = dateTimeFormat.parse( dateTime, pp );
				if( d == null )
				{
					return -1L;
				}

				return d.getTime();
			}
			catch( IllegalArgumentException e )
			{
				return -1L;
			}
		}

		@Override
		public boolean readLocation( @NonNull double[] location )
		{
			return readLocation( exif, location );
		}

		@Override
		public double getAltitude( float defaultValue )
		{
			return exif.getAltitude( defaultValue );
		}

		/**
		 * The magnitudes go in the coordinate tags and the signs in the ref tags; zero counts as N
		 * or E.
		 */
		@Override
		public void setLocation( double latitude, double longitude )
		{
			exif.setAttribute( ExifInterface.TAG_GPS_LATITUDE, formatCoordinate( latitude ) );
			exif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE, formatCoordinate( longitude ) );
			exif.setAttribute( ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S" );
			exif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W" );
		}

		@Override
		public void setAltitude( double altitude )
		{
			// Stored as a rational over 1000, e.g. -12.3456 rounds to "12346/1000" with ref "1";
			// zero and above get ref "0".
			exif.setAttribute( ExifInterface.TAG_GPS_ALTITUDE, String.format( Locale.US, "%1$d/1000", Math.round( Math.abs( altitude ) *1000.0d ) ) );
			exif.setAttribute( ExifInterface.TAG_GPS_ALTITUDE_REF, altitude >= 0 ? "0" : "1" );
		}

		/**
		 * Pair with setGpsTime using the same millisecond value; each writes only its half of the
		 * UTC stamp.
		 */
		@Override
		public void setGpsDate( long time )
		{
			exif.setAttribute( ExifInterface.TAG_GPS_DATESTAMP, dateFormat.format( new Date( time ) ) );
		}

		@Override
		public void setGpsTime( long time )
		{
			exif.setAttribute( ExifInterface.TAG_GPS_TIMESTAMP, timeFormat.format( new Date( time ) ) );
		}

		/**
		 * Tags set since construction reach the file only through this call.
		 */
		@Override
		public void save() throws IOException
		{
			exif.saveAttributes();
		}

	}

}
