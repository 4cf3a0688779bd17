/*
 * Each encryption uses a fresh random IV and derives the key anew from the configured secret, so a
 * changed setting takes effect on the next call. The IV sits in front of the cipher text, which
 * carries the GCM tag.
 */
package com.valraria.core.crypto;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.valraria.client.tools.DeveloperProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts local image files with AES-256-GCM. The key is the SHA-256 of the setting
 * imageEncryptionKey (a system property or a build.properties entry).
 */
@Singleton
public class CryptoEngine {

	public static final String KEY_SETTING = "imageEncryptionKey";
	/**
	 * The IV length also fixes where the cipher text starts inside EncryptedData: at byte 12.
	 */
	static final int IV_LENGTH = 12;
	static final int TAG_BITS = 128;

	@Inject
	DeveloperProperties _developerProperties;

	private final SecureRandom _random = new SecureRandom();

	public EncryptedData encrypt(DecryptedData data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			_random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] cipherText = cipher.doFinal(data.getBytes());
			// For 1000 clear bytes, the cipher text is 1016 bytes (the data plus the 16-byte tag),
			// so the result is 12 + 1016 = 1028 bytes.
			return new EncryptedData(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("image encryption failed", e);
		}
	}

	SecretKeySpec key() throws GeneralSecurityException {
		String secret = _developerProperties.getProperty(KEY_SETTING);
		// A missing or empty secret stops encryption with IllegalStateException, which the
		// GeneralSecurityException catch in encrypt does not wrap.
		if (secret == null || secret.isEmpty()) {
			throw new IllegalStateException("Image encryption is on but the setting " + KEY_SETTING + " is not set");
		}
		byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(key, "AES");
	}
}
