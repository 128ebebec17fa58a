/*
 * Base for readers that fetch one map cache tile by layer, level, row and column, and that report
 * whether the tile's super tile is locked. Subclasses build file paths from getLayerDir and
 * toHexString, and read stored little-endian numbers with toLong. The tile size fields default to
 * 256 by 256 pixels.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;

/**
 * Base of the map cache tile readers.
 */
public abstract class TileReader {
	protected final String _baseCacheDir;
	protected final String _mapName;
	protected final String _tileImgExtn;
	// a tile's size in pixels
	protected int _tileRows = 256;
	protected int _tileCols = 256;

	public TileReader( final String baseCacheDir, final String mapName, final String tileImgExtn, final String cacheHeader ) {
		_baseCacheDir = baseCacheDir;
		_mapName = mapName;
		_tileImgExtn = tileImgExtn;
	}

	public TileReader( final String baseCacheDir ) {
		this( baseCacheDir, null, null, null );
	}

	public abstract Tile readMapTile( String layerName, int level, int tileRow, int tileCol ) throws Exception;

	public abstract boolean isSuperTileLocked( String layerName, int level, int tileRow, int tileCol ) throws Exception;

	/**
	 * Returns the layer's folder: below the map's folder when there is a map name.
	 */
	protected String getLayerDir( final String layer ) {
		// With base /c, map m and layer L this gives /c/m/L on Unix, or /c/L when there is no map
		// name; a null layer leaves the trailing separator.
		StringBuilder dir = new StringBuilder( _baseCacheDir ).append( File.separator );
		if ( _mapName != null )
			dir.append( _mapName ).append( File.separator );
		return dir.append( layer == null ? "" : layer ).toString();
	}

	protected static String toHexString( final int value, final int digits ) {
		// Pads with zeros to the given number of digits, so 10 with 4 digits gives 000a; longer
		// values are not cut, and negative ints print as their unsigned two's-complement form.
		return String.format( "%0" + digits + "x", value );
	}

	/**
	 * Reads the bytes as a little-endian number.
	 */
	protected static long toLong( final byte[] bytes ) {
		return toLong( bytes, 0, bytes.length );
	}

	protected static long toLong( final byte[] bytes, final int offset, final int length ) {
		long value = 0;
		// The loop walks from the last byte back, so the first byte ends up lowest: bytes 01 02
		// give 0x0201, which is 513. Beyond eight bytes, the last bytes are shifted out of the
		// long.
		for ( int i = offset + length - 1; i >= offset; i-- )
			value = ( value << 8 ) | ( bytes[ i ] & 0xff );
		return value;
	}
}
