/*
 * Computes the MD5 digest of everything left in a stream and returns it as 32 lower-case hex
 * characters. The caller keeps ownership of the stream and must close it.
 */
package com.solrito.slingshot.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of file uploads, as lower-case hex.
 */
public class MD5Helper {

	public static String getMD5(InputStream is) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Wrapping the error keeps IOException as the only checked exception callers handle.
			throw new IOException(e);
		}
		byte[] buffer = new byte[8192];
		int read;
		// The loop ends when read returns -1 at the end of the stream.
		while ((read = is.read(buffer)) > 0) {
			digest.update(buffer, 0, read);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// %02x prints each byte as two digits; a negative byte such as -1 prints as "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
