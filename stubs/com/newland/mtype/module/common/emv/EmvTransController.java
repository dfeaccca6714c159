// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.Device;

import java.math.BigDecimal;

/** One EMV run on the chip card present in the reader. */
public class EmvTransController {
	private final Device device;
	private final EmvControllerListener listener;
	private EmvTransInfo info;

	public EmvTransController(Device device, EmvControllerListener listener) {
		this.device = device;
		this.listener = listener;
	}

	/**
	 * Reads the chip with the amount (9F02): unreadable data is an error, no cryptogram (9F27) a fallback, an ARQC
	 * (0x80) asks to go online, and anything else ends the run, approved for a TC (0x40).
	 */
	public void startEmv(BigDecimal amount) throws Exception {
		try {
			info = device.readEmvInfo(amount);
		} catch (RuntimeException e) {
			listener.onError(this, e);
			return;
		}
		byte[] cid = info.tlv.getValue(0x9f27);
		if (cid == null) {
			listener.onFallback(info);
		} else if ((cid[0] & 0xc0) == 0x80) {
			listener.onRequestOnline(this, info);
		} else {
			listener.onEmvFinished((cid[0] & 0xc0) == 0x40, info);
		}
	}

	/** Ends the run with the host's answer: approved only for response code 00. */
	public void secondIssuance(SecondIssuanceRequest request) throws Exception {
		// Approves on response code 00 alone and sends no issuer data to a card; under EMV the
		// card's second GENERATE AC decides.
		listener.onEmvFinished("00".equals(request.getAuthorisationResponseCode()), info);
	}
}
