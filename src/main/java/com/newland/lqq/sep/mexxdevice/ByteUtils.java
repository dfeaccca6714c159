/*
 * Parses hex two characters per byte; an odd last character is dropped, and non-hex throws
 * NumberFormatException.
 */
package com.newland.lqq.sep.mexxdevice;

public class ByteUtils {
	/** 十六进制字符串转字节数组, 如"yyMMddHHmmss"转为6字节 **/
	public static byte[] hexString2ByteArray(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
