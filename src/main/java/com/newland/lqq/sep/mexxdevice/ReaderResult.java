/*
 * Collects what one card read produces, for the listener to pass on in onSwipeFinished.
 * MExxDeviceController sets the swipe type before dispatching. The read then fills in track or
 * chip data and the PIN result, or else the exception that ended it.
 */
package com.newland.lqq.sep.mexxdevice;

import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;

/** 一次读卡的结果 **/
public class ReaderResult {

	/**
	 * Set from card kind and link. Swipes split into ME3X_SWIP and ME11_SWIP, and chips into
	 * ME3X_PBOC and ME11_PBOC. Every contactless read is QPBOC, whatever the link.
	 */
	public enum SwipeType {
		ME3X_SWIP, ME11_SWIP, ME3X_PBOC, ME11_PBOC, QPBOC
	}

	/**交易时间**/
	private long transTime;
	/**磁道结果**/
	private SwipResult swipRslt;
	/**ME11刷卡结果**/
	private ME11SwipResult me11result;
	/**55域**/
	private byte[] icdata;
	/**EMV信息**/
	private EmvTransInfo emvinfo;
	/**EMV控制器, 二次授权用**/
	private EmvTransController emvController;
	/**刷卡方式**/
	private SwipeType swipetype;
	/**密码密文**/
	private byte[] pinblock;
	/**密码长度**/
	private int pinlength;
	/**交易异常**/
	private Exception exception;

	public long getTransTime() {
		return transTime;
	}

	public void setTransTime(long transTime) {
		this.transTime = transTime;
	}

	/**
	 * Null after a chip read with USE_ACCOUNT. An audio swipe's account is read from me11result
	 * instead.
	 */
	public SwipResult getSwipRslt() {
		return swipRslt;
	}

	public void setSwipRslt(SwipResult swipRslt) {
		this.swipRslt = swipRslt;
	}

	public ME11SwipResult getMe11result() {
		return me11result;
	}

	public void setMe11result(ME11SwipResult me11result) {
		this.me11result = me11result;
	}

	/**
	 * Chip and contactless reads give concatenated TLVs ending with the amount as 9F02.
	 */
	public byte[] getIcdata() {
		return icdata;
	}

	public void setIcdata(byte[] icdata) {
		this.icdata = icdata;
	}

	public EmvTransInfo getEmvinfo() {
		return emvinfo;
	}

	public void setEmvinfo(EmvTransInfo emvinfo) {
		this.emvinfo = emvinfo;
	}

	public EmvTransController getEmvController() {
		return emvController;
	}

	public void setEmvController(EmvTransController emvController) {
		this.emvController = emvController;
	}

	public SwipeType getSwipetype() {
		return swipetype;
	}

	public void setSwipetype(SwipeType swipetype) {
		this.swipetype = swipetype;
	}

	/**
	 * The tests see 8 bytes here, from the pad or from the soft-PIN callback, and null when PIN
	 * entry is off.
	 */
	public byte[] getPinblock() {
		return pinblock;
	}

	public void setPinblock(byte[] pinblock) {
		this.pinblock = pinblock;
	}

	/**
	 * The number of digits typed, for example 6 for "123456".
	 */
	public int getPinlength() {
		return pinlength;
	}

	public void setPinlength(int pinlength) {
		this.pinlength = pinlength;
	}

	/**
	 * This is the same object that onSwipeError receives; after such a failure, onSwipeFinished is
	 * not called.
	 */
	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
