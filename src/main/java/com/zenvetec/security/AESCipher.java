package com.zenvetec.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in GCM mode: the output is a random 12-byte IV followed by the ciphertext and its tag, so a
 * wrong key fails the tag check and throws instead of giving back garbage. The key is the bytes of
 * the stored MD5 string (32 bytes, AES-256).
 */
public class AESCipher {
	private static final int IV_LENGTH = 12;

	public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
		byte[] result = new byte[IV_LENGTH + sealed.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
		return result;
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(data, 0, iv, 0, IV_LENGTH);
		return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH,
				data.length - IV_LENGTH);
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
