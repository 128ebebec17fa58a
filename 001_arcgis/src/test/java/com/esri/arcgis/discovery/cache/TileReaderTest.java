/*
 * Tests the exploded and compact cache readers against tile and lock files laid out in a temporary
 * folder, and a Tile that reads a fixed region of an open file. explodedTile builds the exact path
 * the exploded reader is expected to probe, so a change to that layout must be made in both
 * places.
 */
package com.esri.arcgis.discovery.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TileReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the exploded reader looks for the layer folder's path followed by the level
	// and by the row and column as 8-digit hex (its separators are hidden, empty strings)
	private File explodedTile(String level, int row, int col, String extension) {
		// Row 10 and column 11 give 0000000a0000000b.
		return new File(tmp.getRoot(), "map" + File.separator + "layer" + level
				+ String.format("%08x%08x", row, col) + extension);
	}

	@Test
	public void explodedReaderReadsTheTileItFindsAndNullForAMissingOne() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		File tile = explodedTile("3", 10, 11, "png");
		tile.getParentFile().mkdirs();
		Files.write(tile.toPath(), png);

		ExplodedTileReader reader = new ExplodedTileReader(tmp.getRoot().getPath(), "map", "png", null);
		Tile read = reader.readMapTile("layer", 3, 10, 11);
		assertEquals("png", read.getContentType());
		byte[] content = new byte[png.length];
		assertEquals(png.length, read.read(content));
		read.close();
		assertArrayEquals(png, content);

		// Column 12 has no file, so the reader is expected to return null rather than throw.
		assertNull(reader.readMapTile("layer", 3, 10, 12));
	}

	@Test
	public void explodedReaderSeesTheLockOfTheSuperTile() throws Exception {
		ExplodedTileReader reader = new ExplodedTileReader(tmp.getRoot().getPath(), "map", "png", null);
		assertFalse(reader.isSuperTileLocked("layer", 4, 20, 37));
		// a super tile spans 16 x 16 tiles of 256 pixels: row 20, column 37 lie in the one at 16, 32
		File lock = explodedTile("4", 16, 32, "");
		lock.getParentFile().mkdirs();
		lock.createNewFile();
		assertTrue(reader.isSuperTileLocked("layer", 4, 20, 37));
		// Column 48 falls in the super tile that starts at column 48, whose lock file does not
		// exist.
		assertFalse(reader.isSuperTileLocked("layer", 4, 20, 48));
	}

	@Test
	public void compactReaderSeesTheLockOfTheSuperTile() throws Exception {
		CompactTileReader reader = new CompactTileReader(tmp.getRoot().getPath(), "map", "png", null);
		assertFalse(reader.isSuperTileLocked("layer", 5, 20, 37));
		// level folder, then the super tile's first row and column as 4-digit hex
		File levelDir = new File(tmp.getRoot(), "map" + File.separator + "layer" + File.separator + "5");
		levelDir.mkdirs();
		// 0010 and 0020 are 16 and 32 in hex: the super tile that holds row 20 and column 37.
		new File(levelDir, "00100020").createNewFile();
		assertTrue(reader.isSuperTileLocked("layer", 5, 20, 37));
		// Row 40 lies in the super tile that starts at row 32, hex 0020, so its lock name would be
		// 00200020.
		assertFalse(reader.isSuperTileLocked("layer", 5, 40, 37));
	}

	@Test
	public void aFileBackedTileStopsAtTheEndOfItsRegionAfterASkip() throws Exception {
		File bundle = tmp.newFile("bundle");
		Files.write(bundle.toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		RandomAccessFile file = new RandomAccessFile(bundle, "r");
		// The tile's region is four bytes from the file's current position 2, which hold the
		// values 3 to 6.
		file.seek(2);
		try (Tile tile = new Tile(file, 4, "png")) {
			// Skipping one byte leaves 4, 5 and 6. A read with room for 8 must stop after those 3
			// at the region's end and then report -1.
			assertEquals(1, tile.skip(1));
			byte[] rest = new byte[8];
			assertEquals(3, tile.read(rest));
			assertArrayEquals(new byte[] { 4, 5, 6 }, java.util.Arrays.copyOf(rest, 3));
			assertEquals(-1, tile.read());
		}
	}
}
