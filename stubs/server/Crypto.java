// Stand-in for the app's backend server, written for this project's runs and tests (not the real server).
package server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's crypto: AES-256-CBC with PKCS#7 padding (the JDK calls it PKCS5Padding), key =
 * SHA-256 of the secret's UTF-8 bytes, message = 16-byte random IV followed by the ciphertext; and
 * lower-case hex SHA-256 for signatures and file tokens.
 */
public final class Crypto {

	private static final SecureRandom RANDOM = new SecureRandom();

	private Crypto() {
	}

	public static byte[] encrypt(String secret, byte[] plain) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(plain);
		byte[] out = new byte[iv.length + cipherText.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
		return out;
	}

	public static byte[] decrypt(String secret, byte[] message) throws GeneralSecurityException {
		if (message.length < 32 || message.length % 16 != 0) {
			throw new GeneralSecurityException("not an IV followed by whole AES blocks");
		}
		byte[] iv = Arrays.copyOfRange(message, 0, 16);
		return cipher(Cipher.DECRYPT_MODE, secret, iv).doFinal(message, 16, message.length - 16);
	}

	public static String sha256Hex(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Compares two hex digests without an early exit. */
	public static boolean sameDigest(String a, String b) {
		return a != null && b != null
				&& MessageDigest.isEqual(a.getBytes(StandardCharsets.US_ASCII), b.getBytes(StandardCharsets.US_ASCII));
	}

	private static Cipher cipher(int mode, String secret, byte[] iv) throws GeneralSecurityException {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
