/*
 * A string of spaces counts as not empty here.
 */
package com.newland.lqq.sep.kit;

public class SuitKit {
	/** null或空串 **/
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
