// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.payneteasy.tlv.HexUtil;

import java.util.List;

/** The chip's EMV data of one transaction. */
public class EmvTransInfo {
	final TLVPackage tlv;

	public EmvTransInfo(TLVPackage tlv) {
		this.tlv = tlv;
	}

	/** The application PAN (5A), without its F padding. */
	public String getCardNo() {
		byte[] pan = tlv.getValue(0x5a);
		return pan == null ? null : HexUtil.toHexString(pan).replaceAll("F+$", "");
	}

	/** The terminal verification results (95). */
	public byte[] getTerminalVerificationResults() {
		return tlv.getValue(0x95);
	}

	/** The asked tags that the chip data holds, in the order asked. */
	public TLVPackage setExternalInfoPackage(List<Integer> tags) {
		TLVPackage external = ISOUtils.newTlvPackage();
		for (int tag : tags) {
			byte[] value = tlv.getValue(tag);
			if (value != null) {
				external.append(tag, value);
			}
		}
		return external;
	}
}
