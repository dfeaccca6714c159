// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype.module.common.emv;

/** Told by the EMV run how the chip answers. */
public interface EmvControllerListener {
	void onRequestOnline(EmvTransController controller, EmvTransInfo context) throws Exception;

	void onEmvFinished(boolean success, EmvTransInfo context) throws Exception;

	void onFallback(EmvTransInfo context) throws Exception;

	void onError(EmvTransController controller, Exception e);
}
