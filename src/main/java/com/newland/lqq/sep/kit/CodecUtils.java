/*
 * Turns bytes into uppercase hex, two characters per byte.
 */
package com.newland.lqq.sep.kit;

public class CodecUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** 字节数组转大写十六进制字符串 **/
	public static String hexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask undoes sign extension: 0xA5 is -91, which shifts to -6 and masks to 10,
			// giving "A5".
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}
}
