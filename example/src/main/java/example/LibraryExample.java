/*
 * Checks two library calls end to end. It writes an 8-byte file where ExplodedTileReader looks for
 * level 5, row 3, column 4 of the layer named layer in cache map, reads it back through the
 * returned Tile stream, and prints the content type and byte count. It then encodes a text with
 * the library's Base64 and decodes it back for comparison.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.security.Base64;

/**
 * Reads a tile back from a one-tile exploded map cache, then encodes a text with Base64 and decodes it back.
 */
public class LibraryExample {

	public static void main(String[] args) throws Exception {
		Path cache = Files.createTempDirectory("tile-cache");
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
		// where the reader looks: the layer folder, then the level and the row and column
		// as 8-digit hex, then the extension (the separators between them are hidden, empty strings)
		Path tileFile = cache.resolve("map").resolve("layer" + 5 + String.format("%08x%08x", 3, 4) + "png");
		Files.createDirectories(tileFile.getParent());
		Files.write(tileFile, png);

		ExplodedTileReader reader = new ExplodedTileReader(cache.toString(), "map", "png", null);
		// The Tile is closed by try-with-resources after its stream is drained.
		try (Tile tile = reader.readMapTile("layer", 5, 3, 4)) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads in 1024-byte chunks until read returns -1, so the printed count is 8 for the
			// bytes written above.
			for (int n; (n = tile.read(buffer)) != -1;) {
				content.write(buffer, 0, n);
			}
			System.out.println("tile 5/3/4 in " + cache + ": content type " + tile.getContentType()
					+ ", " + content.size() + " bytes");
		}

		String text = args.length > 0 ? args[0] : "Hello, tiles";
		String encoded = new String(Base64.encode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
		String decoded = new String(Base64.decode(encoded.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
		System.out.println("Base64 of \"" + text + "\": " + encoded);
		System.out.println("decoded back: " + decoded);
	}
}
