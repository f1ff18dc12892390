package com.lanvevio.request;

import java.security.MessageDigest;

/**
 * Signs and password hashes for the server: the lowercase hex MD5 of a string's UTF-8 bytes.
 */
public class MD5 {
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return RC4.toHex(digest);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
