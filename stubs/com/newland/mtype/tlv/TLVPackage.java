// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype.tlv;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;

import java.util.ArrayList;
import java.util.List;

/** BER-TLV data objects in order, coded by com.payneteasy:ber-tlv. */
public class TLVPackage {
	private final List<BerTlv> tlvs = new ArrayList<BerTlv>();

	/** Adds the data object, or replaces the value of its tag. */
	public void append(int tag, byte[] value) {
		BerTag berTag = berTag(tag);
		put(berTag.isConstructed() ? new BerTlv(berTag, new BerTlvParser().parse(value).getList())
				: new BerTlv(berTag, value));
	}

	/** The value of the tag (a constructed one's data objects coded), null where it is missing. */
	public byte[] getValue(int tag) {
		for (BerTlv tlv : tlvs) {
			if (tlv.isTag(berTag(tag))) {
				return tlv.isPrimitive() ? tlv.getBytesValue() : build(tlv.getValues());
			}
		}
		return null;
	}

	public byte[] pack() {
		return build(tlvs);
	}

	/** Adds the data objects coded in data; malformed data throws. */
	public void unpack(byte[] data) {
		for (BerTlv tlv : new BerTlvParser().parse(data).getList()) {
			put(tlv);
		}
	}

	private void put(BerTlv tlv) {
		for (int i = 0; i < tlvs.size(); i++) {
			if (tlvs.get(i).isTag(tlv.getTag())) {
				tlvs.set(i, tlv);
				return;
			}
		}
		tlvs.add(tlv);
	}

	private static byte[] build(List<BerTlv> list) {
		BerTlvBuilder builder = new BerTlvBuilder();
		for (BerTlv tlv : list) {
			builder.addBerTlv(tlv);
		}
		return builder.buildArray();
	}

	private static BerTag berTag(int tag) {
		return tag > 0xff ? new BerTag(tag >> 8, tag & 0xff) : new BerTag(tag);
	}
}
