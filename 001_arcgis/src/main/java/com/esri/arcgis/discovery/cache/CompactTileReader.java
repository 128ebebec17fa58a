package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Utility class that encapsulates tile access logic for ArcGIS compact map cache storage.
 */
public class CompactTileReader extends TileReader {
	private static final String[] names = { 
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};

	
	
	private static final int ENTRY_LENGTH	= 5;
	private static final int BLOCK_COLUMNS  = 128;
	private static final int BLOCK_ROWS  	= 128;


	/**
	 * Constructs a tile reader for accessing tiles in ArcGIS compact 
	 * map cache storage
	 * 
	 * @param baseCacheDir   the cache base directory
	 * @param mapName        the name of the map service
	 * @param tileImgExtn    the default image extension name for tiles
	 * @param cacheHeader    the cache header
	 */
	public CompactTileReader( final String baseCacheDir, 
						 final String mapName, 
						 final String tileImgExtn, 
						 final String cacheHeader 
	) {
		super( baseCacheDir, mapName, tileImgExtn, cacheHeader );
	}

	/**
	 * Constructs a tile reader for accessing tiles in ArcGIS compact
	 * map cache storage
	 * 
	 * @param baseCacheDir   the cache base directory
	 */
	public CompactTileReader( final String baseCacheDir ) {
		super( baseCacheDir );
	}
	
	/**
	 * Gets the map tile image data for specified tilecoords.
	 * 
	 * @return the tile, or null if it was not found
	 * @throws Exception If unable to read tile data
	 */
	@Override
	public Tile readMapTile( String layerName,
	                         final int level,
	                         final int tileRow,
	                         final int tileCol ) throws Exception {
		
		Tile tile = null;
		RandomAccessFile indexReader = null;
		RandomAccessFile dataReader = null;

		// default layer/service paths:
		if ( layerName == null ) {
			layerName = names[3];
		}

		// tiles are stored in bundles of 128 x 128 tiles
		final int startTileRow = ( tileRow / BLOCK_ROWS ) * BLOCK_ROWS;
		final int startTileCol = ( tileCol / BLOCK_COLUMNS ) * BLOCK_COLUMNS;
		final String layerDir  = getLayerDir( layerName );
		String tileLoc = buildTilePath( layerDir,
		                                level, startTileRow, startTileCol );

		try {
			dataReader = new RandomAccessFile( tileLoc + names[2], "" );
			indexReader = new RandomAccessFile( tileLoc + names[4], "" );

			// compute offset in the index	
			final long indexPos = computeIndexPosition( level, tileRow, tileCol );

			// read the tile offset stored at that index position
			final long tileOffset = readTileOffset( indexReader, indexPos );
			
			// locate the tile data and its content type
			final TileLocation tileLocation = locateTile( dataReader, tileOffset );		
			
			//jump to the start of the data
			dataReader.seek( tileLocation.startOffset );
			final int tileSizeBytes = (int) ( tileLocation.endOffset - tileLocation.startOffset );
			if ( tileSizeBytes == 0 ) {
				// an empty tile is treated as missing
				throw new FileNotFoundException();
			}			

			// map tile access result data
			tile = new Tile( dataReader, tileSizeBytes, tileLocation.contentType );

		} 
		catch ( FileNotFoundException e ) {
			// missing tile: null is returned
		}
		finally {
			try {
				if ( indexReader != null ) indexReader.close();
				// the data file stays open only for the tile that reads from it
				if ( tile == null && dataReader != null ) dataReader.close();
			} catch ( FileNotFoundException e ) {
				throw e;
			}
		}
			
		return tile;
	}

	@Override
	public boolean isSuperTileLocked( String layerName, int level, int tileRow, int tileCol ) throws Exception {
		int tilesPerShardHorizontally = 4096 / _tileCols;
		int tilesPerShardVertically = 4096 / _tileRows;
		
		int shardLeftCol = ( tileCol / tilesPerShardHorizontally ) * tilesPerShardHorizontally;
		int shardUpperRow = ( tileRow / tilesPerShardVertically ) * tilesPerShardVertically;

		String lockPath = buildTilePath( getLayerDir( layerName ), level, shardUpperRow, shardLeftCol ) + names[6];
		return new File( lockPath ).exists();
	}
	
	
	private TileLocation locateTile( RandomAccessFile dataRaf, long offset ) throws IOException {
		byte buff[] = new byte[8];
		
		dataRaf.seek( offset );
		dataRaf.read( buff );

		final long tileLength = toLong( buff, 0, 4);
		
		final TileLocation tileLocation = new TileLocation();
		tileLocation.startOffset = offset + 4;
		tileLocation.endOffset   = offset + 4 + tileLength;

		// PNG signature at the start of the data
		if ((buff[4] == (byte) 0x89) && (buff[5] == (byte) 0x50) && (buff[6] == (byte) 0x4E) && (buff[7] == (byte) 0x47 ) ) {
			tileLocation.contentType = names[0];
			return tileLocation;
		}
		else {
			tileLocation.contentType = names[1];
			return tileLocation;
		}
	}

	
	/**
	 * Instance class that simply describes positioning for 
	 * addressing individual tile bytes
	 */
	private class TileLocation {
		long   startOffset = 0; // the scalars are already initialized by default
		long   endOffset = 0; 
		String contentType = null;
	}
	
	
	private long readTileOffset( final RandomAccessFile dataIndex, final long offset ) throws IOException {
		final byte buff[] = new byte[ENTRY_LENGTH];

		dataIndex.seek( offset );
		dataIndex.read( buff );

		return toLong( buff );
	}


	private long computeIndexPosition( final int level, final long tileRow, final long tileCol ) {	

		final long shardFirstRow = tileRow / BLOCK_ROWS * BLOCK_ROWS;
		final long shardFirstCol = tileCol / BLOCK_COLUMNS  * BLOCK_COLUMNS;
				
		final long shardRow = tileRow - shardFirstRow;
		final long shardCol = tileCol - shardFirstCol;
		
		// the index runs column by column
		final long tileIndex = ( shardCol * BLOCK_ROWS ) + shardRow;

		try {
			if ( tileIndex < 0 ) {
				throw new IllegalArgumentException( names[5] );
			}
		}
		catch ( IllegalArgumentException e ) {
			throw e;
		}

		long offset = 16 + tileIndex * ENTRY_LENGTH;

		return offset;
	}

	
	
	/**
	 * Generate FS path for tile relative to base or absolute path
	 */
	private String buildTilePath( final String base, final int level, final int startRow, final int startCol ) {
		StringBuilder path = new StringBuilder( base );

		path.append( File.separator );
		String levelStr = String.valueOf( level );
		if ( level < 10 ) {
			// pad single-digit levels
			levelStr = "" + levelStr;
		} 
		path.append( "" );
		path.append( levelStr );
		path.append( File.separator );
		path.append( "" );
		path.append( toHexString( startRow, 4 ) );
		path.append( "" );
		path.append( toHexString( startCol, 4 ) );
		
		return path.toString();
	}
	
	
}
