/*
 * Reads one tile per file from a cache directory tree. readMapTile builds the tile's path from the
 * layer directory, level, row and column, then picks a file suffix and content type depending on
 * which of _tileImgExtn and _mapName are non-null. It hands the open stream to a Tile, which from
 * then on owns it. isSuperTileLocked runs the same path builder on the first tile of the enclosing
 * super tile to test whether a marker file exists. Both methods rely on the strs table, which the
 * static block fills once.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ExplodedTileReader extends TileReader
{

	public ExplodedTileReader( final String cacheDir, final String mapName, final String tileImgExtn, final String cacheHeader )
	{
		super( cacheDir, mapName, tileImgExtn, cacheHeader );
	}

	public ExplodedTileReader( final String cacheDir )
	{
		super( cacheDir );
	}

	public Tile readMapTile( String layer, final int level, final int row, final int col ) throws Exception 
	{
		// A null layer falls back to the entry strs[5] before the layer directory is resolved.
		layer = ( layer != null ? layer : strs[5] );
		final String sTileFile = tilePath( getLayerDir( layer ), level, row, col );

		InputStream is = null;
		String sFileExtn = null;
		// A missing file surfaces as FileNotFoundException and yields null, while any other
		// failure propagates to the caller.
		try
		{

			if ( _tileImgExtn != null )
			{
				final String sTileFileExtn = sTileFile + "" + _tileImgExtn;
				is = new FileInputStream( sTileFileExtn );
				sFileExtn = strs[4] + _tileImgExtn;
			}
			else if ( _mapName == null )
			{
				is = new FileInputStream( sTileFile );
				sFileExtn = strs[6];
			}
			else
			{
				// With _tileImgExtn null and _mapName set, the strs[7] suffix is tried first and
				// the strs[3] suffix is the fallback, each paired with its own content type.
				final File fExt = new File( sTileFile + strs[7] );
				if ( fExt.exists() )
				{
					is = new FileInputStream( fExt );
					sFileExtn = strs[1];
				}
				else
				{
					is = new FileInputStream( sTileFile + strs[3] );
					sFileExtn = strs[2];
				}
			}
			return new Tile( is, sFileExtn );
		}
		catch ( final FileNotFoundException fnf )
		{
			return null;
		}
	}

	public boolean isSuperTileLocked( final String layer, final int level, final int row, final int col ) throws Exception
	{
		// Each super tile spans 4096 / _tileCols tiles across: with _tileCols 256 that is 16, so
		// col 37 rounds down to 32 and row 5 to 0. _tileCols and _tileRows must lie between 1 and
		// 4096, or the integer division by zero throws ArithmeticException.
		final int kNumSuperTileCols = 4096 / _tileCols;
		final int kNumSuperTileRows = 4096 / _tileRows;

		final int sCol = ( col / kNumSuperTileCols ) * kNumSuperTileCols;
		final int sRow = ( row / kNumSuperTileRows ) * kNumSuperTileRows;

		final String tilePath = tilePath( getLayerDir( layer ), level, sRow, sCol ) + strs[0];

		return ( new File( tilePath ) ).exists();
	}

	// Builds the tile file path from the level, row and column;
	// row and column are written as 8-digit hex values
	private String tilePath( final String dir, final int zoom, final int row, final int col )
	{
		final StringBuilder tilePath =
			new StringBuilder( dir ).
			append( "" );

		String sZoom = String.valueOf( zoom );
		if ( zoom < 10 )
			sZoom = "" + sZoom;

		tilePath.
			append( "" ).
			append( sZoom ).
			append( "" ).
			append( "" ).
			append( toHexString( row, 8 ) ).
			append( "" ).
			append( "" ).
			append( toHexString( col, 8 ) );

		return tilePath.toString();
	}

	private static final String strs[] = 	new String
	[ 8 ]
	;

	// the strings are kept XOR-masked and unmasked once at class load
	static
	{
		final String[] encoded = { "", "", "", "", "", "", "", "" };
		for ( int n0 = 0; n0 < encoded.length; n0++ )
			strs[ n0 ] = decode( encoded[ n0 ] );
	}

	/**
	 * Each char is XORed with one of five keys chosen by its index mod 5, so indexes 0, 5 and 10
	 * share a key. Applying the routine twice restores the input.
	 */
	private static String decode( final String s )
	{
		final char[] m = s.toCharArray();
		for ( int n0 = 0; n0 < m.length; n0++ )
		{
			final int k =
				( n0 % 5 == 0 ? 15 :
					( n0 % 5 == 1 ? 95 :
						( n0 % 5 == 2 ? 90 :
							( n0 % 5 == 3 ? 37 :
								91
							)
						)
					)
				);
			m[ n0 ] = ( char ) ( m[ n0 ] ^ k );
		}
		return new String( m ).intern();
	}
}
