/*
 * Checks two Base64 codecs, the discovery one and the portal one, against the same expectations.
 * These are fixed encodings for one, two and three input bytes, an encoding whose output uses the
 * '/' and '+' characters, decoding of a padded string and of empty input, and round trips of
 * random data. A second test checks each codec's isBase64 on text with and without characters
 * outside the alphabet.
 */
package com.esri.arcgis.discovery.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.UnaryOperator;

import org.junit.Test;

public class Base64Test {

	@Test
	public void bothCodecsPadAndRoundTrip() {
		check(Base64::encode, Base64::decode);
		check(com.esri.arcgis.portal.util.Base64::encode, com.esri.arcgis.portal.util.Base64::decode);
	}

	private static void check(UnaryOperator<byte[]> encode, UnaryOperator<byte[]> decode) {
		assertEquals("YQ==", new String(encode.apply("a".getBytes())));
		assertEquals("YWI=", new String(encode.apply("ab".getBytes())));
		assertEquals("YWJj", new String(encode.apply("abc".getBytes())));
		assertEquals("/+8=", new String(encode.apply(new byte[] { (byte) 0xff, (byte) 0xef })));
		assertEquals("ab", new String(decode.apply("YWI=".getBytes())));
		assertEquals(0, decode.apply(new byte[0]).length);
		Random random = new Random(7);
		// Lengths 1 to 39 cover every remainder of the length modulo 3, so each padding case (no
		// '=', one or two) is round-tripped many times. The fixed seed 7 gives the same random
		// bytes on every run.
		for (int length = 1; length < 40; length++) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			assertArrayEquals(data, decode.apply(encode.apply(data)));
		}
	}

	@Test
	public void bothCodecsTellBase64Text() {
		assertTrue(Base64.isBase64("YWI="));
		assertFalse(Base64.isBase64("YW I"));
		assertTrue(com.esri.arcgis.portal.util.Base64.isBase64("YWI="));
		assertFalse(com.esri.arcgis.portal.util.Base64.isBase64("YW*I"));
	}
}
