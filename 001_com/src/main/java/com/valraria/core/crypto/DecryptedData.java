package com.valraria.core.crypto;

/** Clear bytes handed to the CryptoEngine. */
public class DecryptedData {
	private final byte[] _bytes;

	public DecryptedData(byte[] bytes) {
		_bytes = bytes;
	}

	public byte[] getBytes() {
		return _bytes;
	}
}
