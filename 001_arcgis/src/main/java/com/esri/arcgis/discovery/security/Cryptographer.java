package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements a simple encryption utility.
 */
public class Cryptographer {
	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;
	private static final String STRINGS[];

	// Static initializer for the encrypted strings array
	static
	{
		String _str[] = new String[9];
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
						seednumber = 15;
					break;
					case 1:
						seednumber = 15;
					break;
					case 2:
						seednumber = 84;
					break;
					case 3:
						seednumber = 75;
					break;
					default:
						seednumber = 57;
					break;
				}

				_chars_enc[_i] = (char)(c ^ seednumber);
			}
			String _enc_s = new String(_chars_enc).intern();
			
			switch(_state)
			{
			case 0:
				_str[_strndx] = _enc_s;
				_strndx++;
				_curstr = "";
				_state = 1;
				
				continue l;
			case 1:
				_str[_strndx] = _enc_s;
				_strndx++;
				_curstr = "";
				_state = 2;
				
				continue l;
			case 2:
				_str[_strndx] = _enc_s;
				_strndx++;
				_curstr = "";
				_state = 3;
				
				continue l;
			case 3:
				_str[_strndx] = _enc_s;
				_strndx++;
				_curstr = "";
				_state = 4;
				
				continue l;
			case 4:
				_str[_strndx] = _enc_s;
				_strndx++;
				_curstr = "";
				_state = 5;
				
				continue l;
			case 5:
				_str[_strndx] = _enc_s;
				_strndx++;
				_curstr = "";
				_state = 6;
				
				continue l;
			case 6:
				_str[_strndx] = _enc_s;
				_strndx++;
				_curstr = "";
				_state = 7;
				
				continue l;
			case 7:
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
	 * Creates an instance of this class.
	 * 
	 * @throws SecurityException
	 *             if an error occurs.
	 */
	public Cryptographer() throws SecurityException {
		// Build the encryption cipher
		char[] passPhrase = STRINGS[0].toCharArray();
		byte[] salt = {};
		init(passPhrase, salt, 1023);
	}

	/*
	 * Initializes the ciphers based on the given passphrase, salt and
	 * iteration count.
	 * 
	 * @param passphrase passphrase to use.
	 * 
	 * @throws SecurityException if initialization fails.
	 */
	private void init(char[] passPhrase, byte[] salt, int iterations)
			throws SecurityException {
		try {
			PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt,
					iterations);
			PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase);

			// Create the secret key
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance(STRINGS[1]);
			SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

			// Create the encrypter
			encryptCipher = Cipher.getInstance(STRINGS[4]);
			encryptCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);

			// Create the decrypter
			decryptCipher = Cipher.getInstance(STRINGS[3]);
			decryptCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
		} catch (Exception e) {
			throw new SecurityException(STRINGS[2] + e.getMessage());
		}
	}

	/**
	 * Encrypt a String.
	 * 
	 * @param str
	 *            Message to encrypt
	 * @return String Encrypted message string
	 * @throws SecurityException
	 * @throws UnsupportedEncodingException
	 */
	public synchronized String encrypt(String str) throws SecurityException,
			UnsupportedEncodingException {

		try {
			byte[] bytes = str.getBytes(STRINGS[6]);
			byte[] encryptedBytes = encryptCipher.doFinal(bytes);
			encryptedBytes = Base64.encode(encryptedBytes);

			// Return encrypted string
			StringBuffer sb = new StringBuffer(encryptedBytes.length);
			for (int i = 0; i < encryptedBytes.length; i++) {
				sb.append((char) encryptedBytes[i]);
			}

			return sb.toString();
		} catch (Exception e) {
			throw new SecurityException(STRINGS[5] + e.getMessage());
		}
	}

	/**
	 * Decrypt a String.
	 * 
	 * @param str
	 *            Message to decrypt
	 * @return String Decrypted message string
	 * @throws SecurityException
	 * @throws UnsupportedEncodingException
	 */
	public synchronized String decrypt(String str) throws SecurityException,
			UnsupportedEncodingException {
		try {
			byte[] cipherBytes = Base64.decode(str.getBytes());
			byte[] decryptedBytes = decryptCipher.doFinal(cipherBytes);

			// Return decrypted string
			return new String(decryptedBytes, STRINGS[7]);
		} catch (Exception e) {
			throw new SecurityException(STRINGS[8] + e.getMessage());
		}
	}
}
