// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype;

/** An error of the reader or of a transaction, with its code. */
public class DeviceRTException extends RuntimeException {
	private final int code;

	public DeviceRTException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
