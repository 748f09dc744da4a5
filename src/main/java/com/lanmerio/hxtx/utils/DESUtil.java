/*
 * Encrypts text with DES in ECB mode with PKCS5 padding under a fixed key and returns uppercase
 * hex. Output comes in 8-byte blocks, so a 5-byte input gives 16 hex characters and an 8-byte
 * input gives 32.
 */
package com.lanmerio.hxtx.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESUtil {
	// 占位密钥（8字节），与NetFunc的校验盐一样需替换为正式值
	private static final String DES_KEY = "YOUR_KEY";

	/**
	 * DES加密，结果为大写十六进制
	 */
	public static String encrypt(String pText) throws Exception {
		Cipher vCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		vCipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes("UTF-8"))));
		StringBuilder vHex = new StringBuilder();
		for (byte b : vCipher.doFinal(pText.getBytes("UTF-8"))) {
			vHex.append(String.format("%02X", b & 0xff));
		}
		return vHex.toString();
	}
}
