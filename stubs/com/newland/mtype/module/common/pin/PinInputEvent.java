// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype.module.common.pin;

/** The outcome of one PIN entry on the reader's pad. */
public class PinInputEvent {
	private final boolean success;
	private final byte[] encrypPin;
	private final int inputLen;

	public PinInputEvent(boolean success, byte[] encrypPin, int inputLen) {
		this.success = success;
		this.encrypPin = encrypPin;
		this.inputLen = inputLen;
	}

	public boolean isSuccess() {
		return success;
	}

	public byte[] getEncrypPin() {
		return encrypPin;
	}

	public int getInputLen() {
		return inputLen;
	}
}
