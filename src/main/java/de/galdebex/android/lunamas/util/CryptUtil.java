/*
 * Encrypts and decrypts strings with AES in CBC mode, deriving the 256-bit key from a SHA-256 hash
 * of a key string. Encrypted output carries its random 16-byte IV in front of the ciphertext, and
 * decrypt splits that layout apart again.
 */
package de.galdebex.android.lunamas.util;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {

	public static Cipher createCipher(int mode, byte[] iv, String keyStr) throws InvalidAlgorithmParameterException,
			 InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		SecretKeySpec key = new SecretKeySpec(sha256Key(keyStr), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(mode, key, ivSpec);
		return cipher;
	}

	/**
	 * SHA-256 always yields 32 bytes, so any key string length gives an AES-256 key; the string is
	 * converted with the platform default charset.
	 */
	private static byte[] sha256Key(String key) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return md.digest(key.getBytes());
	}

	public static byte[] encrypt(String key, String plain) {
		// A fresh random IV per call makes equal plaintexts encrypt differently.
		final SecureRandom r = new SecureRandom();
		byte[] iv = new byte[16];
		r.nextBytes(iv);
		try {
			Cipher c = createCipher(Cipher.ENCRYPT_MODE,  iv, key);
			byte[] cryptData = c.doFinal(plain.getBytes("UTF-8"));
			// Layout is IV then ciphertext; e.g. "hello" (5 bytes) pads to one 16-byte block, so
			// the result is 32 bytes.
			byte[] ret = new byte[iv.length + cryptData.length];
			System.arraycopy(iv, 0, ret,0,  iv.length);
			System.arraycopy(cryptData, 0, ret, iv.length,  cryptData.length);
			return ret;
		} catch (Exception e) {
      Log.e("CryptUtil", "encrypting error: " + e);
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] decrypt(String key, byte[] input) {
		try {
			// Input shorter than 16 bytes makes the second copyOfRange throw, and a null input
			// throws too; both end in the null return below.
			byte[] iv = Arrays.copyOfRange(input, 0, 16);
			byte[] data = Arrays.copyOfRange(input, 16, input.length);
			Cipher c = createCipher(Cipher.DECRYPT_MODE, iv, key);
			return c.doFinal(data);
		} catch (Exception e) {
			Log.e("CryptUtil", "encrypting error: " + e);
			e.printStackTrace();
		}
		return null;
	}
}
