package com.lornero.aes;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the subtitle files: the key string's bytes are the AES key.
 */
public class SimpleCrypto {
	public static byte[] decrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher.doFinal(data);
	}
}
