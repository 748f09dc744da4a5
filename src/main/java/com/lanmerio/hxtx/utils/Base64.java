/*
 * Decodes Base64 text with android.util.Base64's default flags and reads the bytes as UTF-8.
 */
package com.lanmerio.hxtx.utils;

import java.nio.charset.StandardCharsets;

public class Base64 {
	/**
	 * Base64串解码为UTF-8文本
	 */
	public static String decode2str(String pBase64) {
		return new String(android.util.Base64.decode(pBase64, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
	}
}
