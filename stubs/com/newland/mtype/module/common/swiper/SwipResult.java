// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype.module.common.swiper;

/** What a swipe read off track 2. */
public class SwipResult {
	private final String serviceCode;
	private final Account account;

	public SwipResult(String serviceCode, Account account) {
		this.serviceCode = serviceCode;
		this.account = account;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public Account getAccount() {
		return account;
	}
}
