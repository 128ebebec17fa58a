/*
 * Presents tile bytes as an InputStream in one of two modes chosen by the constructor. One mode
 * forwards every call to a supplied stream; the other reads a bounded region of a RandomAccessFile
 * starting at its current file pointer. In file mode _lTotal counts the bytes left in the region,
 * and each read, skip and reset keeps it in step with the file pointer, so reading stops at the
 * region's edge rather than the file's. Closing the Tile closes whichever source it holds.
 */
package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.util.Args;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class Tile extends InputStream
{

	public Tile( final InputStream inStream, final String contentType )
	{
		Args.checkForNull( inStream, contentType );

		_iStream = inStream;
		_contentType = contentType;
	}

	// tile backed by a region of a file; reads are limited to length bytes
	public Tile( final RandomAccessFile file,
		final long length, final String contentType )
	{
		Args.checkForNull( file, contentType );

		_raf = file;

		_ffile = true;
		// A negative length leaves _lTotal at 0, so that file-backed tile reads as empty.
		// Stream-backed tiles always report a content length of 0.
		if ( length >= 0 )
			_contentLength = _lTotal = length;

		_contentType = contentType;
	}

	public String getContentType()
	{
		return _contentType;
	}

	public long getContentLength()
	{
		return _contentLength;
	}

	public int read() throws IOException
	{
		if ( !_ffile )
			return _iStream.read();
		if ( _lTotal <= 0 )
			return -1;
		_lTotal --;
		return _raf.read();
	}

	public int read(
		final byte[] b )
			throws IOException, NullPointerException
	{
		return read( b, 0, b.length );
	}

	public int read(
		final byte[] b, final int off, final int len )
			throws IOException, NullPointerException
	{
		if ( !_ffile )
			return _iStream.read( b, off, len );

		// The request is clamped to the bytes left. With 100 left and len 4096, only 100 are read;
		// with 0 left, nothing is read and -1 ends the region.
		int iLen = ( _lTotal > len ? len : ( int ) _lTotal );
		final int iBytesRead = _raf.read( b, off, iLen );
		if ( iBytesRead > 0 )
			_lTotal -= iBytesRead;

		return ( iBytesRead > 0 ? iBytesRead : -1 );
	}

	public int available() throws IOException
	{
		return ( _ffile ? ( int ) _lTotal :  _iStream.available() );
	}

	public void close() throws IOException
	{
		if ( _ffile )
			_raf.close();
		else
		{
			super.close();
			_iStream.close();
		}
	}

	public synchronized void mark( final int readlimit )
	{
		// Marks are ignored in file mode, where reset always returns to the start of the region.
		if ( !_ffile )
			_iStream.mark( readlimit );
	}

	public boolean markSupported()
	{
		return ( _ffile ? false : _iStream.markSupported() );
	}

	public synchronized void reset() throws IOException
	{
		// Bytes consumed equal _contentLength minus _lTotal: 500 and 200 give a 300-byte seek
		// back. This assumes nothing else has moved the shared file pointer.
		if ( _ffile )
		{
			// back to the start of the tile's region
			_raf.seek( _raf.getFilePointer() - ( _contentLength - _lTotal ) );
			_lTotal = _contentLength;
		}
		else
			_iStream.reset();
	}

	public long skip( final long n ) throws IOException
	{
		final long lnoOfBytesSkipped;
		if ( !_ffile )
			lnoOfBytesSkipped = _iStream.skip( n );
		else
		{
			// RandomAccessFile.skipBytes takes an int, so larger counts are rejected. Smaller ones
			// are clamped to the bytes left, so n 50 with 20 left skips 20, and a negative n skips
			// nothing.
			if ( n > Integer.MAX_VALUE )
				throw new IOException( skipErrorMessage );
			lnoOfBytesSkipped = _raf.skipBytes
				( ( int ) Math.min( n, _lTotal ) );
			_lTotal -= lnoOfBytesSkipped;
		}

		return lnoOfBytesSkipped;
	}

	private String _contentType = null;
	private InputStream _iStream = null;
	private RandomAccessFile _raf = null;

	/**
	 * _ffile selects file mode; _contentLength stays fixed while _lTotal counts down.
	 */
	private boolean _ffile = false;
	private long _contentLength = 0l, _lTotal = 0l;

	private static final String skipErrorMessage;

	// the message is kept XOR-masked and unmasked once at class load
	static
	{
		skipErrorMessage = decode( "" );
	}

	/**
	 * Each char is XORed with one of five keys picked by its index mod 5, and the XOR is its own
	 * inverse.
	 */
	private static String decode( final String s )
	{
		final char[] m = s.toCharArray();
		for ( int i = 0; i < m.length; i++ )
		{
			final int k =
				( i % 5 == 0 ? 50 :
					( i % 5 == 1 ? 36 :
						( i % 5 == 2 ? 60 :
							( i % 5 == 3 ? 116 :
								79
							)
						)
					)
				);
			m[ i ] = ( char ) ( m[ i ] ^ k );
		}
		return new String( m ).intern();
	}
}
