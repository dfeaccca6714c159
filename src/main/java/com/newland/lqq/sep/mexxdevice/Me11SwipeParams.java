/*
 * Holds what readMe11Swipe gets for an audio swipe: whether track 2 comes plain, and the time
 * bytes used when it does not.
 */
package com.newland.lqq.sep.mexxdevice;

/** ME11刷卡参数 **/
public class Me11SwipeParams {
	/** 明文模式, 关闭时二磁道部分加密 **/
	private boolean plainMode;
	/** 加密用的时间, 6字节 **/
	private byte[] time;

	public boolean isPlainMode() {
		return plainMode;
	}

	public void setPlainMode(boolean plainMode) {
		this.plainMode = plainMode;
	}

	public byte[] getTime() {
		return time;
	}

	public void setTime(byte[] time) {
		this.time = time;
	}
}
