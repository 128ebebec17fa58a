package com.esri.arcgis.discovery.security;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * This class generates a key based on a given algorithm.
 *
 */
public class KeyGen {
  private static final String ALGORITHM;
  public static int DEFAULT_KEY_LENGTH=256;

  static
  {
    String _str[] = new String[2];
    char _chars_enc[] = "".toCharArray();

    // XOR each character with a rotating five-value key
    for (int _i = 0; _i < _chars_enc.length; _i++)
    {
      char c = _chars_enc[_i];
      int seednumber = 0;
      switch(_i % 5)
      {
        case 0:
          seednumber = 43;
          break;
        case 1:
          seednumber = 111;
          break;
        case 2:
          seednumber = 4;
          break;
        case 3:
          seednumber = 13;
          break;
        default:
          seednumber = 90;
          break;
      }

      _chars_enc[_i] = (char)(c ^ seednumber);
    }
    String _enc_s = new String(_chars_enc).intern();
    _str[0] = _enc_s;

    ALGORITHM = _str[0];
  }

  /**
   * Generates a random secret key of DEFAULT_KEY_LENGTH bits and returns its
   * Base64 encoded representation.
   *
   * @return the Base64 encoded key
   * @throws NoSuchAlgorithmException
   */
  public static String generateRandomAESKey() throws NoSuchAlgorithmException {
    KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
    keyGenerator.init(DEFAULT_KEY_LENGTH);
    SecretKey secretKey = keyGenerator.generateKey();
    return new String(Base64.encode(secretKey.getEncoded()));
  }

}
