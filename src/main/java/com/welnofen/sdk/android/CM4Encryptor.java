/*
 * Both methods build their Cipher through cipher(), so a text decrypts only with the seed it was
 * encrypted with. The first 16 bytes of every decoded payload are the IV.
 */
package com.welnofen.sdk.android;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the uuid kept in the external storage files: AES with a key made from the seed, the
 * random IV before the cipher text, all in one line of Base64.
 */
class CM4Encryptor
{
	public static final String TAG = CM4Encryptor.class.getName();

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt (String seed, String text) throws Exception
	{
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom ().nextBytes (iv);
		byte[] crypt = cipher (Cipher.ENCRYPT_MODE, seed, iv).doFinal (text.getBytes ("UTF-8"));

		// copyOf zero-pads the IV to the full length, and the cipher text then overwrites the
		// padding. For example, a 36-character uuid pads to 48 cipher bytes, so data is 64 bytes.
		byte[] data = Arrays.copyOf (iv, IV_LENGTH + crypt.length);
		System.arraycopy (crypt, 0, data, IV_LENGTH, crypt.length);
		return Base64.encodeToString (data, Base64.NO_WRAP);
	}

	public static String decrypt (String seed, String text) throws Exception
	{
		byte[] data = Base64.decode (text, Base64.NO_WRAP);
		Cipher cipher = cipher (Cipher.DECRYPT_MODE, seed, Arrays.copyOf (data, IV_LENGTH));
		return new String (cipher.doFinal (data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	private static Cipher cipher (int mode, String seed, byte[] iv) throws Exception
	{
		// SHA-256 gives 32 bytes, and keeping the first 16 makes an AES-128 key whatever the
		// seed's length.
		byte[] key = Arrays.copyOf (MessageDigest.getInstance ("SHA-256").digest (seed.getBytes ("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance (TRANSFORMATION);
		cipher.init (mode, new SecretKeySpec (key, "AES"), new IvParameterSpec (iv));
		return cipher;
	}
}
