// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype;

/** The reader waited in vain. */
public class ProcessTimeoutException extends RuntimeException {
	public ProcessTimeoutException(String message) {
		super(message);
	}
}
