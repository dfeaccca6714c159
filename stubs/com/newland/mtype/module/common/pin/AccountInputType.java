// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype.module.common.pin;

/** How the account reaches the PIN pad: the number itself or the hash id of the card it was read from. */
public enum AccountInputType {
	USE_ACCOUNT, USE_ACCT_HASH
}
