package com.esri.arcgis.portal.util;

/**
 * <p>
 * Utility class for Base64 encoding scheme.
 * </p>
 * <p>
 * Base64 is a clever way to take an arbitrary series of bytes of data and
 * encode it so that it is printable as ASCII characters. This is useful for
 * dealing with Internet transports which are quite often limited to 7-bit ASCII
 * data. You could base64-encode a jpeg image, and include the resultant data in
 * a HTML document.
 * </p>
 * <p>
 * The following definitive reference from RFC2045 describes the
 * Base64 encoding scheme succinctly:
 * </p>
 * 
 * <pre>
 *    The Base64 Content-Transfer-Encoding is designed to represent
 *    arbitrary sequences of octets in a form that need not be humanly
 *    readable.  The encoding and decoding algorithms are simple, but the
 *    encoded data are consistently only about 33 percent larger than the
 *    unencoded data.  This encoding is virtually identical to the one used
 *    in Privacy-Enhanced Mail (PEM) applications, as defined in RFC 1421.
 * 
 *    A 65-character subset of US-ASCII is used, enabling 6 bits to be
 *    represented per printable character. (The extra 65th character,
 *    &quot;=&quot;, is used to signify a special processing function.)
 * 
 *    The encoding process represents 24-bit groups of input bits as output
 *    strings of 4 encoded characters.  Proceeding from left to right, a
 *    24-bit input group is formed by concatenating 3 8-bit input groups.
 *    These 24 bits are then treated as 4 concatenated 6-bit groups, each
 *    of which is translated into a single digit in the base64 alphabet.
 * 
 *    Each 6-bit group is used as an index into an array of 64 printable
 *    characters.  The character referenced by the index is placed in the
 *    output string.
 * 
 *    Table 1: The Base64 Alphabet
 * 
 *   Value Encoding  Value Encoding  Value Encoding  Value Encoding
 *       0 A            17 R            34 i            51 z
 *       1 B            18 S            35 j            52 0
 *       2 C            19 T            36 k            53 1
 *       3 D            20 U            37 l            54 2
 *       4 E            21 V            38 m            55 3
 *       5 F            22 W            39 n            56 4
 *       6 G            23 X            40 o            57 5
 *       7 H            24 Y            41 p            58 6
 *       8 I            25 Z            42 q            59 7
 *       9 J            26 a            43 r            60 8
 *      10 K            27 b            44 s            61 9
 *      11 L            28 c            45 t            62 +
 *      12 M            29 d            46 u            63 /
 *      13 N            30 e            47 v
 *      14 O            31 f            48 w         (pad) =
 *      15 P            32 g            49 x
 *      16 Q            33 h            50 y
 * 
 * Special processing is performed if fewer than 24 bits are available
 * at the end of the data being encoded.  A full encoding quantum is
 * always completed at the end of a body.  When fewer than 24 input bits
 * are available in an input group, zero bits are added (on the right)
 * to form an integral number of 6-bit groups.  Padding at the end of
 * the data is performed using the '=' character.  Since all base64
 * input is an integral number of octets, only the following cases can
 * arise: (1) the final quantum of encoding input is an integral
 * multiple of 24 bits; here, the final unit of encoded output will be
 * an integral multiple of 4 characters with no &quot;=&quot; padding, (2) the final
 * quantum of encoding input is exactly 8 bits; here, the final unit of
 * encoded output will be two characters followed by two &quot;=&quot; padding
 * characters, or (3) the final quantum of encoding input is exactly 16
 * bits; here, the final unit of encoded output will be three characters
 * followed by one &quot;=&quot; padding character.
 *    </pre>
 * 
 */
public class Base64
{

    /**
     * Size of the decode lookup table
     */
    private static final int DECODE_TABLE_SIZE = 255;

    private static final int ENCODE_TABLE_SIZE = 64;

    /**
     * Preparation for a block encoding and a block decoding
     */
    private static final int BITS_PER_BLOCK = 24;
    private static final int BITS_PER_BYTE = 8;
    private static final int TWO_BYTE_BITS = 16;
    private static final int CHARS_PER_BLOCK = 4;

    /**
     * Byte -128 on a Byte format of the Java language
     */
    private static final int SIGN_BIT = -128;

    /**
     * Special character that indicates a padding
     */
    private static final byte PAD_BYTE = 0x3d;

    /**
     * Table for decode a Base64 value to the original value
     */
    private static byte decodeTable[] = new byte[DECODE_TABLE_SIZE];

    /**
     * Table for encode a value between 0-64 (both in) to a Base64 value
     */
    private static byte encodeTable[] = new byte[ENCODE_TABLE_SIZE];

    static {
        // All uninitialized values are -1
        for (int i = 0; i < DECODE_TABLE_SIZE; i++) {
            decodeTable[i] = -1;
        }
        for (int idx = 'Z'; idx >= 'A'; idx--) {
            decodeTable[idx] = (byte) (idx - 'A');
        }
        for (int idx = 'z'; idx >= 'a'; idx--) {
            decodeTable[idx] = (byte) (idx - 'a' + 26);
        }
        for (int idx = '9'; idx >= '0'; idx--) {
            decodeTable[idx] = (byte) (idx - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        for (int i = 0; i <= 25; i++) {
            encodeTable[i] = (byte) ('A' + i);
        }
        for (int i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable[i] = (byte) ('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable[i] = (byte) ('0' + j);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    /**
     * Returns whether the parameter is a valid Base64 sequence
     *
     * @param isValidString
     *            a String to validate
     * @return <code>true</code> if the string is a valid Base64 sequence,
     *         <code>false</code> otherwise.
     */
    public static boolean isBase64(String isValidString) {
        return isArrayByteBase64(isValidString.getBytes());
    }

    /**
     * Returns whether the byte is a Base64 symbol or the padding character
     *
     * @param octect
     *            the value
     * @return <code>true</code> if the byte is a Base64 symbol,
     *         <code>false</code> otherwise.
     */
    public static boolean isBase64(byte octect) {
        return octect == PAD_BYTE || (octect >= 0 && decodeTable[octect] != -1);
    }

    /**
     * Validates whether the parameter is a valid Base64 byte sequence
     *
     * @param arrayOctect
     *            byte array to test
     * @return <code>true</code> if the array is a valid Base64 sequence,
     *         <code>false</code> otherwise.
     */
    public static boolean isArrayByteBase64(byte[] arrayOctect) {
        int length = arrayOctect.length;
        if (length == 0) {
            return true;
        }
        for (int i = 0; i < length; i++) {
            if (!isBase64(arrayOctect[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Encodes binary data using the base64 algorithm without chunking the output.
     *
     * @param binaryData
     *            binary data to encode
     * @return Base64 characters
     */
    public static byte[] encode(byte[] binaryData) {
        int lastBlockBits = (binaryData.length * BITS_PER_BYTE) % BITS_PER_BLOCK;
        int numberBlocks = binaryData.length * BITS_PER_BYTE / BITS_PER_BLOCK;

        byte encodedData[];
        if (lastBlockBits != 0) {
            // partial block at the end
            encodedData = new byte[(numberBlocks + 1) * CHARS_PER_BLOCK];
        } else {
            encodedData = new byte[numberBlocks * CHARS_PER_BLOCK];
        }

        // assemble three bytes into four
        for (int i = 0; i < numberBlocks; i++) {
            int dataIndex = i * 3;
            byte b1 = binaryData[dataIndex];
            byte b2 = binaryData[dataIndex + 1];
            byte b3 = binaryData[dataIndex + 2];

            byte l = (byte) (b2 & 0x0f);
            byte k = (byte) (b1 & 0x03);

            int encodedIndex = i * CHARS_PER_BLOCK;
            byte val1 = ((b1 & SIGN_BIT) == 0) ? (byte) (b1 >> 2) : (byte) (b1 >> 2 ^ 0xc0);
            byte val2 = ((b2 & SIGN_BIT) == 0) ? (byte) (b2 >> 4) : (byte) (b2 >> 4 ^ 0xf0);
            byte val3 = ((b3 & SIGN_BIT) == 0) ? (byte) (b3 >> 6) : (byte) (b3 >> 6 ^ 0xfc);

            encodedData[encodedIndex] = encodeTable[val1];
            encodedData[encodedIndex + 1] = encodeTable[val2 | (k << 4)];
            encodedData[encodedIndex + 2] = encodeTable[(l << 2) | val3];
            encodedData[encodedIndex + 3] = encodeTable[b3 & 0x3f];
        }

        int dataIndex = numberBlocks * 3;
        int encodedIndex = numberBlocks * CHARS_PER_BLOCK;

        if (lastBlockBits == BITS_PER_BYTE) {
            byte b1 = binaryData[dataIndex];
            byte k = (byte) (b1 & 0x03);
            byte val1 = ((b1 & SIGN_BIT) == 0) ? (byte) (b1 >> 2) : (byte) (b1 >> 2 ^ 0xc0);

            encodedData[encodedIndex] = encodeTable[val1];
            encodedData[encodedIndex + 1] = encodeTable[k << 4];
            encodedData[encodedIndex + 2] = PAD_BYTE;
            encodedData[encodedIndex + 3] = PAD_BYTE;
            return encodedData;
        }

        if (lastBlockBits == TWO_BYTE_BITS) {
            byte b1 = binaryData[dataIndex];
            byte b2 = binaryData[dataIndex + 1];
            byte l = (byte) (b2 & 0x0f);
            byte k = (byte) (b1 & 0x03);

            byte val1 = ((b1 & SIGN_BIT) == 0) ? (byte) (b1 >> 2) : (byte) (b1 >> 2 ^ 0xc0);
            byte val2 = ((b2 & SIGN_BIT) == 0) ? (byte) (b2 >> 4) : (byte) (b2 >> 4 ^ 0xf0);

            encodedData[encodedIndex] = encodeTable[val1];
            encodedData[encodedIndex + 1] = encodeTable[val2 | (k << 4)];
            encodedData[encodedIndex + 2] = encodeTable[l << 2];
            encodedData[encodedIndex + 3] = PAD_BYTE;
        }
        return encodedData;
    }

    /**
     * Decodes Base64 data into octects
     *
     * @param base64Data Byte array containing Base64 data
     * @return Array containing decoded data.
     */
    public static byte[] decode(byte[] base64Data) {
        if (base64Data.length == 0) {
            return new byte[0];
        }

        int encodedSize = base64Data.length / CHARS_PER_BLOCK;
        int encodedLength = base64Data.length;

        // padding characters are stripped from the end of the array
        while (base64Data[encodedLength - 1] == PAD_BYTE) {
            if (--encodedLength == 0) {
                return new byte[0];
            }
        }

        byte decodedData[] = new byte[encodedLength - encodedSize];

        // do four character blocks
        for (int i = 0; i < encodedSize; i++) {
            int encodedIndex = i * CHARS_PER_BLOCK;
            int decodedIndex = i * 3;

            byte c = base64Data[encodedIndex + 2];
            byte d = base64Data[encodedIndex + 3];

            byte a = decodeTable[base64Data[encodedIndex]];
            byte b = decodeTable[base64Data[encodedIndex + 1]];

            // don't store the padded characters
            if (c != PAD_BYTE && d != PAD_BYTE) {
                byte c6 = decodeTable[c];
                byte d6 = decodeTable[d];
                decodedData[decodedIndex] = (byte) (a << 2 | b >> 4);
                decodedData[decodedIndex + 1] = (byte) ((b & 0x0f) << 4 | c6 >> 2 & 0x0f);
                decodedData[decodedIndex + 2] = (byte) (c6 << 6 | d6);
            } else if (c == PAD_BYTE) {
                decodedData[decodedIndex] = (byte) (a << 2 | b >> 4);
            } else if (d == PAD_BYTE) {
                byte c6 = decodeTable[c];
                decodedData[decodedIndex] = (byte) (a << 2 | b >> 4);
                decodedData[decodedIndex + 1] = (byte) ((b & 0x0f) << 4 | c6 >> 2 & 0x0f);
            }
        }
        return decodedData;
    }

}
