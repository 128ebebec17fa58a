package com.esri.arcgis.discovery.security;

import com.esri.arcgis.portal.util.StringUtil;

/**
 * Base64 encoding/decoding routine.
 * 
 */
public class Base64 {
	private static final int MAX_CHAR = 0xff;
	private static final int TABLE_SIZE = 64;

	private static final int BITS_PER_GROUP = 24;
	private static final int BITS_PER_BYTE  = 8;

	private static final int BITS_16 = 16;
	private static final int BITS_4  = 4;

	private static final int SIGN_MASK = -128;

	private static final byte PAD = '=';

	private static byte[] DECODE = new byte[MAX_CHAR];

	private static byte[] ENCODE = new byte[TABLE_SIZE];
 
	public static int flag=0;
	static {
		for (int i = 0; i < MAX_CHAR; i++) {
			DECODE[i] = (byte)~0x0;
		}

		//A - Z: 0x41 - 0x5a
		for (int i = 'Z'; i >= 'A'; i--) {
			DECODE[i] = (byte)(i-'A');
		}

		//a - z 0x61 - 0x7a
		for (int i = 'z'; i >= 'a'; i--) {
			DECODE[i] = (byte)(i-'a'+26);
		}

		//0 - 9
		for (int i = '9'; i >= '0'; i--) {
			DECODE[i] = (byte)(i-'0'+52);
		}

		//+ = 0x2b
		DECODE[(byte)'+'] = 62;

		//"/" = 0x2f 
		DECODE[(byte)'/'] = 63;

		for (int i = 0; i <= 25; i++) {
			ENCODE[i] = (byte)('A'+i);
		}

		for (int i = 26, j = 0; i <= 51; i++, j++) {
			ENCODE[i] = (byte)('a'+j);
		}

		for (int i = 52, j = 0; i <= 61; i++, j++) {
			ENCODE[i] = (byte)('0'+j);
		}

		ENCODE[62] = (byte)'+';
		ENCODE[63] = (byte)'/';
	}

	//---------------------------------------------------------------------
	/**
	 * Determines whether or not the string is encoded in base 64.
	 * 
	 * @param isValidString the string to test
	 * @return true if the string is in Base64 format; false otherwise
	 */
	public static boolean isBase64(String isValidString) {
		return isArrayByteBase64(isValidString.getBytes());
	}

	/**
	 * Determines whether or not the value is encoded in base 64.
	 * 
	 * @param octect the value to test
	 * @return true if the byte conforms to Base64 byte range; false
	 *         otherwise.
	 */
	public static boolean isBase64(byte octect) {
		return (octect == PAD || (octect >= 0 && DECODE[octect] != (byte) 0xff));
	}

	/**
	 * Determines whether or not the byte[] is encoded in base 64.
	 * 
	 * @param arrayOctect the byte[] to test
	 * @return true if the byte[] is in Base64 format; false otherwise.
	 */
	public static boolean isArrayByteBase64(byte[] arrayOctect) {
		int length = arrayOctect.length;

		if (length == 0) {
			//empty array is valid base64
			return true;
		}

		//check that each byte in the byte[] is in valid range
		for (int i = 0; i < length; i++) {
			if (!isBase64(arrayOctect[i])) {
				return false;
			}
		}

		return true;
	}

	//---------------------------------------------------------------------
	/**
	 * Returns a byte[] containing the base 64 equivalent of the original
	 * byte[].
	 * 
	 * @param originalByteArray the array to encode
	 * @return the encoded array
	 */
	public static byte[] encode(byte[] originalByteArray) {
		int totalBits = originalByteArray.length*BITS_PER_BYTE;
		//Number of bits left over after the last full 24-bit group
		int nbrBase64Chars = totalBits%BITS_PER_GROUP;

		//compute how many byte triplet groups are available
		int nbrTriplets = totalBits/BITS_PER_GROUP;

		byte[] base64Array = null;

		if (nbrBase64Chars != 0) {
			//add 1 more group to hold the padded remainder
			base64Array = new byte[(nbrTriplets+1)*4];
		}
		else {
			base64Array = new byte[nbrTriplets*4];
		}

		// convert each byte triplet into four 6-bit sequences
		for (int i = 0; i < nbrTriplets; i++) {
			byte srcByteTriplet_byte_1 = originalByteArray[i*3];
			byte srcByteTriplet_byte_2 = originalByteArray[i*3+1];
			byte srcByteTriplet_byte_3 = originalByteArray[i*3+2];

			//lower 4 bits of the 2nd byte
			byte rightBits = (byte)(srcByteTriplet_byte_2 & 0xf);

			//lower 2 bits of the 1st byte
			byte leftBits = (byte)(srcByteTriplet_byte_1 & 0x3);

			// Negative bytes are shifted with sign extension, so the extra
			// high bits are cleared to keep a valid ENCODE index
			byte rawBase64_1st_char;
			if ((srcByteTriplet_byte_1 & SIGN_MASK) == 0) {
				rawBase64_1st_char = (byte)(srcByteTriplet_byte_1 >> 2); 
			}
			else {
				rawBase64_1st_char = (byte)
				((srcByteTriplet_byte_1) >> 2 ^ 0xc0);
			}

			byte rawBase64_2nd_char;
			if ((srcByteTriplet_byte_2 & SIGN_MASK) == 0) {
				rawBase64_2nd_char = (byte)(srcByteTriplet_byte_2 >> BITS_4);
			}
			else {
				rawBase64_2nd_char = (byte)
				((srcByteTriplet_byte_2) >> BITS_4 ^ 0xf0);
			}

			byte rawBase64_3rd_char;
			if ((srcByteTriplet_byte_3 & SIGN_MASK) == 0) {
				rawBase64_3rd_char = (byte)(srcByteTriplet_byte_3 >> 6);
			}
			else {
				rawBase64_3rd_char = (byte)
				((srcByteTriplet_byte_3) >> 6 ^ 0xfc);
			}

			base64Array[i*4] 	 = ENCODE[rawBase64_1st_char];

			base64Array[i*4+1] = ENCODE[rawBase64_2nd_char | (leftBits << BITS_4)];

			base64Array[i*4+2] = ENCODE[(rightBits << 2) | rawBase64_3rd_char];

			base64Array[i*4+3] = ENCODE[srcByteTriplet_byte_3 & 0x3f];
		}

		//append padding if necessary
		if (nbrBase64Chars == BITS_PER_BYTE) {
			byte fragment = originalByteArray[nbrTriplets*3];

			byte leftBits = (byte)(fragment & 0x3);

			byte rawBase64_1st_char;
			if ((fragment & SIGN_MASK) == 0) {
				rawBase64_1st_char = (byte)(fragment >> 2);
			}
			else {
				rawBase64_1st_char = (byte)
				((fragment) >> 2 ^ 0xc0);
			}

			base64Array[nbrTriplets*4]   = ENCODE[rawBase64_1st_char];
			
			base64Array[nbrTriplets*4+1] = ENCODE[leftBits << BITS_4];

			base64Array[nbrTriplets*4+2] = PAD;
			base64Array[nbrTriplets*4+3] = PAD;
		}
		else if (nbrBase64Chars == BITS_16) {
			byte fragment = originalByteArray[nbrTriplets*3];

			byte fragment2 = originalByteArray[nbrTriplets*3+1];

			byte rightBits = (byte)(fragment2 & 0xf);

			byte leftBits = (byte)(fragment & 0x3);

			byte rawBase64_1st_char;
			if ((fragment & SIGN_MASK) == 0) {
				rawBase64_1st_char = (byte)(fragment >> 2);
			}
			else {
				rawBase64_1st_char = (byte)
				((fragment) >> 2 ^ 0xc0);
			}

			byte rawBase64_2nd_char;
			if ((fragment2 & SIGN_MASK) == 0) {
				rawBase64_2nd_char = (byte)(fragment2 >> BITS_4); 
			}
			else {
				rawBase64_2nd_char = (byte)
				((fragment2) >> BITS_4 ^ 0xf0);
			}

			base64Array[nbrTriplets*4]   = ENCODE[rawBase64_1st_char];

			base64Array[nbrTriplets*4+1] = ENCODE[rawBase64_2nd_char | (leftBits << BITS_4)];

			base64Array[nbrTriplets*4+2] = ENCODE[rightBits << 2];

			base64Array[nbrTriplets*4+3] = PAD;
		}
		if(StringUtil.NormalizationType.b) flag++;
		return base64Array;
	}

	/**
	 * Returns a byte[] containing the bytes of the original values
	 * represented by the base 64 encoded byte[].
	 * 
	 * @param base64ByteArray the array to decode
	 * @return the decoded array
	 */
	public static byte[] decode(byte[] base64ByteArray) {
		if (base64ByteArray.length == 0) {
			return new byte[0];
		}

		// number of 4-byte groups in the input
		int nbrTriplets = base64ByteArray.length/4;

		//identify begin of input group quadruple
		int fragment = 0;

		//identify begin of output group triplet
		int byteTripletFirstByte_index = 0;  

		//strip trailing padding
		int final_size = base64ByteArray.length;
		
		while (base64ByteArray[final_size-1] == PAD) {
			final_size--;
			if (final_size == 0) {
				return new byte[0];
			}
		}

		//allocate decoded byte[]
		byte[] decodedBase64Array = new byte[final_size-nbrTriplets];

		// convert each byte quadruple back into up to three bytes
		for (int i = 0; i < nbrTriplets; i++) {
			fragment = i*4;
			
			byte base64_3rd_tri_byte = base64ByteArray[fragment+2];
			byte base64_4th_tri_byte = base64ByteArray[fragment+3];
			
			byte decode_1st_tri_byte = DECODE[base64ByteArray[fragment]];			
			byte decode_2nd_tri_byte = DECODE[base64ByteArray[fragment+1]];
      
			if (base64_3rd_tri_byte != PAD && base64_4th_tri_byte != PAD) {
				//no padding: three output bytes
				byte decode_3rd_tri_byte = DECODE[base64_3rd_tri_byte];
				byte decode_4th_tri_byte = DECODE[base64_4th_tri_byte];

				decodedBase64Array[byteTripletFirstByte_index] = (byte)
				((decode_1st_tri_byte << 2) |
						(decode_2nd_tri_byte >> BITS_4));

				decodedBase64Array[byteTripletFirstByte_index+1] = (byte)
				((decode_2nd_tri_byte & 0xf) << BITS_4 |
						((decode_3rd_tri_byte >> 2) & 0xf));

				decodedBase64Array[byteTripletFirstByte_index+2] = (byte)
				((decode_3rd_tri_byte << 6) | 
						(decode_4th_tri_byte));				
			}
			else if (base64_3rd_tri_byte == PAD) {
				//two pad characters: one output byte
				decodedBase64Array[byteTripletFirstByte_index] = (byte)
				((decode_1st_tri_byte << 2) |
						(decode_2nd_tri_byte >> BITS_4));
			}
			else if (base64_4th_tri_byte == PAD) {
				//one pad character: two output bytes
				byte decode_3rd_tri_byte = DECODE[base64_3rd_tri_byte];

				decodedBase64Array[byteTripletFirstByte_index] = (byte)
				((decode_1st_tri_byte << 2) |
						(decode_2nd_tri_byte >> BITS_4));

				decodedBase64Array[byteTripletFirstByte_index+1] = (byte)
				((decode_2nd_tri_byte & 0xf) << BITS_4 |
						((decode_3rd_tri_byte >> 2) & 0xf));
			}
			byteTripletFirstByte_index += 3;
		}
        
		return decodedBase64Array;
	}
}
