/*
 * Wraps RSA work in two modes. The seed constructor generates a 2048-bit key pair, keeps the hex
 * public exponent and modulus for handing out, and keeps the private key so that decrypt can
 * reverse ciphertext. The exponent/modulus constructor builds only an encrypting cipher, which
 * encrypt needs. encrypt emits hex blocks joined by spaces, and decrypt splits on spaces, decrypts
 * each block and concatenates the bytes. writeObject and readObject persist the key fields but not
 * the cipher.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSACrypto implements Serializable  {
  
  KeyPair keyPair = null;
  PrivateKey privateKey = null;
  RSAPublicKey publicKey = null;
  /**
   * Hex forms of the public key; initKeys skips generation unless one of these is null, and in a
   * new instance both are.
   */
  String publicExponent= null;
  String modulus= null;
  
  private static final int KEY_SIZE = 2048;
  private static final long serialVersionUID = 0L; 
  
  public static final String RSA="rsa";
  public static final String PUBLIC_KEY="";
  public static final String MODULUS="";

  // XOR-masked string table, decoded at class load
  private static final String[] STRINGS = {
  	decode(""), decode(""), decode(""), decode(""), decode(""),
  	decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Set only by the exponent/modulus constructor and not written by writeObject, so encrypt fails
   * on a seed-built or deserialized instance.
   */
  Cipher cipher=null;
 
  /**
   * @param seed - seed for the random source used for key generation
   * @throws NoSuchAlgorithmException
   */
  
  public RSACrypto(long seed) throws NoSuchAlgorithmException{
  	initKeys(seed);
  };
 
  
  /**
   * Creates an encrypting instance from a hex public exponent and hex modulus
   * @param publicKey
   * @param modulus
   * @throws Exception
   * 
   */
  public RSACrypto(String publicKey,String modulus) throws Exception{
	KeyFactory keyFactory=KeyFactory.getInstance(STRINGS[9]);
  	// RSAPublicKeySpec takes the modulus first, so the modulus argument goes first even though the
  	// constructor's parameters list the exponent first; both strings are parsed as base-16.
  	PublicKey pKey = keyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(modulus,16),new BigInteger(publicKey,16)));
  	cipher=Cipher.getInstance(STRINGS[8]);
  	cipher.init(Cipher.ENCRYPT_MODE, pKey);
  };
  
  /**
   * Each char is XORed with a key picked by its index mod 5, so index 7 uses 7 % 5 = 2, which is
   * 18; XOR is its own inverse, so the same routine masks and unmasks.
   */
  private static String decode(String s) {
  	char[] chars = s.toCharArray();
  	for (int i = 0; i < chars.length; i++) {
  		int key;
  		switch (i % 5) {
  			case 0: key = 111; break;
  			case 1: key = 6; break;
  			case 2: key = 18; break;
  			case 3: key = 91; break;
  			default: key = 83; break;
  		}
  		chars[i] = (char) (chars[i] ^ key);
  	}
  	return new String(chars).intern();
  }
  
  /**
   * @param seed - seed mixed into the self-seeded random source used for key generation
   * @throws NoSuchAlgorithmException
   */
  private void initKeys(long seed) throws NoSuchAlgorithmException{
  	 //Generate keys
  	 if(publicExponent==null || modulus==null){
  		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(STRINGS[6]);
			SecureRandom random = SecureRandom.getInstance(STRINGS[7]);
			// Drawing bytes first makes the generator seed itself, so the setSeed call on the next
			// line adds to that seed instead of fixing the output.
			random.nextBytes(new byte[20]);
			random.setSeed(seed); 
	  	keyPairGen.initialize(KEY_SIZE,random);
	  	keyPair = keyPairGen.generateKeyPair();
	  	publicKey = (RSAPublicKey)keyPair.getPublic();
	  	// toString(16) gives lowercase hex with no leading zeros, which is the form the
	  	// exponent/modulus constructor parses back.
	  	publicExponent= publicKey.getPublicExponent().toString(16);
	  	modulus= publicKey.getModulus().toString(16);
	  	privateKey = (PrivateKey)keyPair.getPrivate();
  	}
  }
  
  /**
   * Field order here must match readObject exactly, because readObject reads the same five objects
   * back in this order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException{
    	out.writeObject(keyPair);
    	out.writeObject(privateKey);
    	out.writeObject(publicKey);
    	out.writeObject(publicExponent);
    	out.writeObject(modulus);
  } 
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
    	keyPair =(KeyPair) in.readObject();
    	// The cast means a stored private key that is not an RSA key fails with
    	// ClassCastException.
    	privateKey=(RSAPrivateKey)in.readObject();
    	publicKey=(RSAPublicKey)in.readObject();
    	publicExponent=(String)in.readObject();
    	modulus=(String)in.readObject();
  } 
  	
  
  /**
   * Can decrypt strings longer than keysize limit
   * @param encrypt
   * @return decrypted text
   * @throws Exception
   */
	public String decrypt(String encrypt) throws Exception{
		try { 
			if (encrypt != null) {
				
				//get NEW private key and ask questions later . . .
				privateKey = keyPair.getPrivate();
				
				// This local cipher shadows the field, so decrypting never touches the encrypting
				// cipher.
				Cipher cipher = Cipher.getInstance(STRINGS[2]);
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
			
				// encrypt leaves a trailing space, and String.split drops trailing empty strings,
				// so no empty block reaches the BigInteger parse.
				String[] bytes = encrypt.split(" ");
				byte[] decrypt = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				for (int i = 0; i < bytes.length; ++i) {
					BigInteger bi = new BigInteger(bytes[i], 16);
					byte[] b = bi.toByteArray();
					
					try {
						// toByteArray adds a zero sign byte when the top bit is set: a 2048-bit
						// block starting 0x9f yields 257 bytes, and dropping the first byte
						// restores the 256 the cipher expects.
						if (b[0] == 0 && b.length > 1) {
							byte[] tmp = new byte[b.length - 1];
							System.arraycopy(b, 1, tmp, 0, tmp.length);
							decrypt = cipher.doFinal(tmp);
						} else
							decrypt = cipher.doFinal(b);
					} catch (Exception ex) {
						throw ex;
					}
			  	
					baos.write(decrypt);
			    }
			
				byte[] fullDecrypt = baos.toByteArray();
			  	
			  	String stringDecrypt = new String(fullDecrypt, STRINGS[3]);
			  	baos.close();
			  	baos = null;
			  	decrypt = null;
			  	return stringDecrypt;
			  } 
			  return null;
			  
		} catch (Exception ex) {
			// Any failure, including a bad hex block or a wrong key, is rethrown with its message
			// wrapped in the DECRYPT_FAIL text.
			throw new Exception(CommonLogCode.DECRYPT_FAIL.params(ex.getMessage()).message());
		}
	}
	
	public static String[] getChunks(String input, int chunkSize)
	{
		// Ceiling of length over chunk size: 120 chars with size 53 gives 3 slots filled with 53,
		// 53 and 14 chars; an empty input gives an empty array.
		String[] output = new String[(int) Math.ceil((double)input.length()/(double)chunkSize)];
		int i = 0;
		
		for (int j = 0; j < input.length(); j += chunkSize) { //just here for the iterations
			
			if (input.length() - j < chunkSize) { //handle end of string, no padding needed
				output[i++] = input.substring(j);
			} else
				output[i++] = input.substring(j, j + chunkSize);
		}
		
		return output;
		
	}
	
	

	public String encrypt(String encryptStr) throws Exception {

		try {
			// A null input throws NullPointerException here, and the catch rethrows it; inputs of
			// 53 chars or fewer take the single-block path at the end.
			if (encryptStr.length() > 53) {
	    		//Handle strings that are longer than the keysize. Break the string into chunks and encrypt them in sequence.
				String finalEncrypt = "";
		    	int CHUNK_SIZE = 53; //chunk size limit for the smallest supported key size
		    	String[] encryptChunks = getChunks(encryptStr, CHUNK_SIZE);
		    	
		    	for (int i = 0; i < encryptChunks.length; ++i) {
			    	byte[] encryptCipher = cipher.doFinal(encryptChunks[i].getBytes(STRINGS[5]));
			    	String tmp = hexConvert(encryptCipher, encryptCipher.length);
			    	// Every block, including the last, is followed by a space, so 120 chars become
			    	// "h1 h2 h3 " with a trailing space, while the short path returns one hex
			    	// block with none.
			    	finalEncrypt += tmp + " ";
		    	}

		    	return finalEncrypt;
			}
						  
			byte[] encryptCipher = cipher.doFinal(encryptStr.getBytes(STRINGS[4]));
			return hexConvert(encryptCipher, encryptCipher.length);
		} catch (Exception ex) {
			throw ex;
		}
	}
  
  
  public String getPublicE(){
  	return publicExponent;
  }


public String getPrivateKey()
  {
  	// Returns the private exponent in hex, or null when no private key is held.
  	return privateKey == null ? null : ((RSAPrivateKey) privateKey).getPrivateExponent().toString(16);
  }
  
  public String getModulus(){
  	return modulus;
  }

  /**
   * General hex conversion of the first maxLen bytes
   */
  public static String hexConvert(byte[] bytes, int maxLen){
  	
  	if(bytes==null) return null;
  	
  	// Two hex digits per byte: the high nibble indexes one table entry and the low nibble the
  	// other, so byte 0xA7 uses indices 10 and 7; a maxLen above bytes.length throws
  	// ArrayIndexOutOfBoundsException.
  	StringBuffer sb = new StringBuffer(2 * maxLen);
  	for (int i = 0; i < maxLen; i++) {
  		sb.append(STRINGS[1].charAt((int) (bytes[i] & 0xF0) >> 4));
  		sb.append(STRINGS[0].charAt((int) bytes[i] & 0x0F));
  	}
  	
  	return sb.toString();

  }
  
  /**
   * General hex conversion
   */
  public static String hexConvert(byte[] bytes){
  	return hexConvert(bytes,bytes.length);
  }
  

 
  public static void main(String[]str){
 }
}
