package com.valraria.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Helper {

	/** The MD5 of the bytes as 32 lower-case hex digits. */
	public static String getMd5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder(32);
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
