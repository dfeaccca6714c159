/*
 * Declares the callbacks that one card read makes on a single listener, beside the inherited EMV
 * ones. Which method comes depends on the card kind and link that MExxDeviceController finds.
 */
package com.newland.lqq.sep.mexxdevice;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;

import java.math.BigDecimal;

/** 刷卡器交易监听 **/
public interface TransferListener extends EmvControllerListener {
	/**
	 * Called just before startEmv, so it comes ahead of every EMV callback of the same chip run.
	 */
	void onPBOCstarted();

	void onRequestPinEntry(EmvTransController controller, EmvTransInfo context) throws Exception;

	void onRequestSelectApplication(EmvTransController controller, EmvTransInfo context) throws Exception;

	void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo context) throws Exception;

	/** ME3X磁条卡刷卡 **/
	void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt);

	/** ME11刷卡 **/
	void onMe11Swip(ME11SwipResult sresult);

	/** 非接(qPBOC)完成 **/
	void onQpbocFinished(EmvTransInfo context);

	void onSecondInsuranceInterupt();

	/** IC卡刷磁条时是否允许降级 **/
	boolean onICcardFallBack();

	/** 音频设备软键盘输密码, 输完调用notifyall **/
	void onSoftPinInput(ReaderResult result);
}
