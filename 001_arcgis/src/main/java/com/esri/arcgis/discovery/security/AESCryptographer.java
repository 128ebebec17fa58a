package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements a encryption utility.
 *
 */
public class AESCryptographer {
	private static final String STRINGS[];
	private String passwordText = null;

	private IvParameterSpec ivSpec = null;
	private SecretKeySpec keySpec = null;
	
	private static final byte[] IV = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	// Static initializer for the encrypted strings array
	static
	{
		String _str[] = new String[11];
		String _curstr = "";
		int _strndx = 0;
		int _state = -1;
		l: while(true)
		{
			char _chars_enc[] = _curstr.toCharArray();
			// XOR each character with a rotating five-value key
			for (int _i = 0; _i < _chars_enc.length; _i++)
			{
				char c = _chars_enc[_i];
				int seednumber = 0;
				switch (_i % 5)
				{
				case 0:
					seednumber = 122;
					break;
				case 1:
					seednumber = 4;
					break;
				case 2:
					seednumber = 127;
					break;
				case 3:
					seednumber = 109;
					break;
				default:
					seednumber = 63;
					break;
				}
				_chars_enc[_i] = (char) (c ^ seednumber);
			}
				
			String _enc_s = new String(_chars_enc).intern();
			switch (_state){
			case 0:
				_str[_strndx] = _enc_s;
				_strndx=2;
				_curstr = "";
				_state = 1;
				continue l;
			case 1:
				_str[_strndx] = _enc_s;
				_strndx=3;
				_curstr = "";
				_state = 2;
				continue l;
			case 2:
				_str[_strndx] = _enc_s;
				_strndx=4;
				_curstr = "";
				_state = 3;
				continue l;
			case 3:
				_str[_strndx] = _enc_s;
				_strndx=5;
				_curstr = "";
				_state = 4;
				continue l;
			case 4:
				_str[_strndx] = _enc_s;
				_strndx=6;
				_curstr = "";
				_state = 5;
				continue l;
			case 5:
				_str[_strndx] = _enc_s;
				_strndx=7;
				_curstr = "";
				_state = 6;
				continue l;
			case 6:
				_str[_strndx] = _enc_s;
				_strndx=8;
				_curstr = "";
				_state = 7;
				continue l;
			case 7:
				_str[_strndx] = _enc_s;
				_strndx=9;
				_curstr = "";
				_state = 8;
				continue l;
			case 8:
				_str[_strndx] = _enc_s;
				_strndx=10;
				_curstr = "";
				_state = 9;
				continue l;
			case 9:
				_str[_strndx] = _enc_s;
				break l;
			default:
				_str[_strndx] = _enc_s;
				_strndx=1;
				_curstr = "";
				_state = 0;
				continue l;
			}
		}
		STRINGS = _str;
	}

	/**
	 * Creates an instance of this class.
	 * 
	 * @throws SecurityException
	 *             if an error occurs.
	 */
	public AESCryptographer() throws SecurityException {
		this(STRINGS[10]);
	}

	/**
	 * Creates an instance of this class.
	 * 
	 * @param password
	 *            A password as a String
	 * @throws SecurityException
	 */
	public AESCryptographer(String password) throws SecurityException {
		passwordText = password;
		
		// Let's create a 16 byte array from the password
		byte[] rawPassword = passwordText.getBytes();
		byte[] password16Bytes = new byte[16];
		int length = rawPassword.length > password16Bytes.length ? password16Bytes.length
				: rawPassword.length;
		System.arraycopy(rawPassword, 0, password16Bytes, 0, length);

		ivSpec = new IvParameterSpec(IV, 0, IV.length);
		keySpec = new SecretKeySpec(password16Bytes, STRINGS[4]);
	}

	/**
	 * Encrypt a String.
	 * @param message Message to encrypt		
	 * @return String Encrypted message string
	 * @throws SecurityException
	 * @throws UnsupportedEncodingException
	 */
	public String encrypt(String message) throws SecurityException,
			UnsupportedEncodingException {
		try {
			byte[] cipherText = null;

			cipherText = getEncryptCipher().doFinal(
					(message.getBytes(STRINGS[2])));

			cipherText = Base64.encode(cipherText);

			//Return encrypted string
			StringBuffer sb = new StringBuffer(cipherText.length);
			for (int i = 0; i < cipherText.length; i++) {
				sb.append((char) cipherText[i]);
			}
			String strOut = sb.toString();
						
			// Make the Base64 output safe for URLs
			return strOut.replace('+', '-').replace('/', '_').replace('=', '.');
			
		} catch (Exception e) {
			throw new SecurityException(STRINGS[3] + e.getMessage());
		}
	}

	/**
	   * Decrypt a String.
	   * @param message Message to decrypt		
	   * @return String Decrypted message string
	   * @throws SecurityException
	   * @throws UnsupportedEncodingException
	   */
	  public String decrypt(String message) throws SecurityException,
	      UnsupportedEncodingException {
	    try {
	      byte[] plainText = null;
	      Cipher decryptionCipher = getDecryptCipher();
	      
	        if (message == null) {
	          throw new SecurityException(STRINGS[8]);
	        }

	      // Restore the standard Base64 alphabet
	      String base64 = message.replace('_', '/').replace('-', '+').replace('.', '=');

	    //Back to byte Array
	      byte[] buff = base64.getBytes();
	      plainText = decryptionCipher.doFinal(Base64.decode(buff));

	      return new String(plainText, STRINGS[7]);
	    } catch (Exception e) {
	      throw new SecurityException(STRINGS[9] + e.getMessage());
	    }
	  }

	/**
	 * Returns an AES cipher for encryption.
	 * 
	 * @return Cipher for encryption
	 * @throws SecurityException
	 *             if an error occurs
	 */
	private Cipher getEncryptCipher() throws SecurityException {
		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance(STRINGS[6]);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		} catch (Exception e) {
			throw new SecurityException(STRINGS[5] + e.getMessage());
		}

		return cipher;
	}

	/**
	 * Returns a AES cipher for decryption.
	 * 
	 * @return Cipher for decryption
	 * @throws SecurityException
	 *             if an error occurs.
	 */
	private Cipher getDecryptCipher() throws SecurityException {
		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance(STRINGS[0]);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		} catch (Exception e) {
			throw new SecurityException(STRINGS[1] + e.getMessage());
		}

		return cipher;
	}
}
