package com.lornero.vlearner.code;

import java.security.MessageDigest;

/**
 * Hex MD5 of a string, as the sign-in call sends the password.
 */
public class MD5 {
	public static String getMD5(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
