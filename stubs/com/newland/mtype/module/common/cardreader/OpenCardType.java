// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype.module.common.cardreader;

/** Kinds of card: magnetic stripe, contact chip, contactless. */
public enum OpenCardType {
	SWIPER, ICCARD, NCCARD
}
