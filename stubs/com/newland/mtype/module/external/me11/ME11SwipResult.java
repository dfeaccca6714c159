// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype.module.external.me11;

import com.newland.mtype.module.common.swiper.Account;

/** What an ME11 swipe read: track 2 as bytes, partly enciphered unless in plain mode. */
public class ME11SwipResult {
	private final String serviceCode;
	private final Account account;
	private final byte[] secondTrackData;
	private final String validDate;

	public ME11SwipResult(String serviceCode, Account account, byte[] secondTrackData, String validDate) {
		this.serviceCode = serviceCode;
		this.account = account;
		this.secondTrackData = secondTrackData;
		this.validDate = validDate;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public Account getAccount() {
		return account;
	}

	public byte[] getSecondTrackData() {
		return secondTrackData;
	}

	public String getValidDate() {
		return validDate;
	}
}
