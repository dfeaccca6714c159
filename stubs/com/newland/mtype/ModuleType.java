// Stand-in for the ME-series reader SDK (com.newland.mtype), which cannot be had here: only what this project calls.
package com.newland.mtype;

/** The reader's card modules. */
public enum ModuleType {
	COMMON_SWIPER, COMMON_ICCARD, COMMON_RFCARD
}
