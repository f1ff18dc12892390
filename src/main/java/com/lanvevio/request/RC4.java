/*
 * Encrypts a string with RC4 and writes the result as lowercase hex; MD5 also reuses toHex.
 * rc4toHex encodes data and key as UTF-8. rc4 builds the 256-entry state from the key and XORs
 * each data byte with the next keystream byte.
 */
package com.lanvevio.request;

/**
 * RC4, which the server expects for the passwords of change_password, written out as hex.
 */
public class RC4 {
	public static String rc4toHex(String data, String key) {
		try {
			return toHex(rc4(data.getBytes("UTF-8"), key.getBytes("UTF-8")));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] rc4(byte[] data, byte[] key) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns a byte of -1 into 255, which prints as "ff" rather than a
			// sign-extended value.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
