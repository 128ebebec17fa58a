package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.Args;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class provides interface to get hash codes.
 *
 */
public class HashUtil {

  private static final String STRINGS[];

  // Static initializer for the encrypted strings array
  static
  {
    String _str[] = new String[2];
    String _curstr = "";
    int _strndx = 0;
    int _state = -1;
    l:
    while(true)
    {
      char _chars_enc[] = _curstr.toCharArray();

      // XOR each character with a rotating five-value key
      for (int _i = 0; _i < _chars_enc.length; _i++)
      {
        char c = _chars_enc[_i];
        int seednumber = 0;
        switch(_i % 5)
        {
          case 0:
        	  seednumber = 17;
          break;
          case 1:
            seednumber = 4;
          break;
          case 2:
            seednumber = 16;
          break;
          case 3:
            seednumber = 64;
          break;
          default:
        	  seednumber = 120;
          break;
        }

        _chars_enc[_i] = (char)(c ^ seednumber);
      }
      String _enc_s = new String(_chars_enc).intern();
      switch(_state)
      {
      case 0:
        _str[_strndx] = _enc_s;
        break l;
      default:
        _str[_strndx] = _enc_s;
        _strndx++;
        _curstr = "";
        _state = 0;
        
        continue l;
      }
    }

    STRINGS = _str;
  }


  /**
   * This method requires 'data' to SHA hash on.
   *
   * @param data input
   * @return the hex representation of the hash.
   * @throws NoSuchAlgorithmException
   */
  public static String getSHAHash(String data) throws NoSuchAlgorithmException {
    Args.checkForNull(data);
    MessageDigest messageDigest = MessageDigest.getInstance(STRINGS[1]);
    messageDigest.update(data.getBytes());
    byte b[] = messageDigest.digest();
    
    byte[] hashvalbase64 = Base64.encode(messageDigest.digest());
    StringBuffer sb = new StringBuffer(hashvalbase64.length);
    for (int i = 0; i < hashvalbase64.length; i++) {
        sb.append((char) hashvalbase64[i]);
    }
    return HexUtils.convert(b);
  }

  /**
   * This method requires 'data' to MD5 hash.
   *
   * @param data input
   * @return the hex representation of the hash.
   * @throws NoSuchAlgorithmException
   */
  public static String getMD5Hash(String data) throws NoSuchAlgorithmException {
      Args.checkForNull(data);
      MessageDigest md = MessageDigest.getInstance(STRINGS[0]);
      md.update(data.getBytes());
      byte[] digest = md.digest();
      
      byte[] md51 = Base64.encode(md.digest());
      StringBuffer sb1 = new StringBuffer(md51.length);
      for (int i1 = 0; i1 < md51.length; i1++) {
          sb1.append((char) md51[i1]);
      }
      
      return HexUtils.convert(digest);
  }
}
