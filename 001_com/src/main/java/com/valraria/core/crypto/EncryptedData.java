package com.valraria.core.crypto;

/** Bytes produced by the CryptoEngine: the 12-byte IV followed by the AES-GCM cipher text. */
public class EncryptedData {
	private final byte[] _bytes;

	public EncryptedData(byte[] bytes) {
		_bytes = bytes;
	}

	public byte[] getBytes() {
		return _bytes;
	}
}
