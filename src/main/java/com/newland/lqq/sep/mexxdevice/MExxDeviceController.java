/*
 * Drives one reader for a card read. startTransfer narrows the listener's card kinds to those
 * whose module the listener also allows, then shows the message and waits for a card. It records
 * the swipe type in the listener's own result, then hands the card to the listener callback that
 * fits the card kind and link. isBlueconnected and isAudioconnected both derive from the device's
 * link, so exactly one of them is true.
 */
package com.newland.lqq.sep.mexxdevice;

import android.content.Context;

import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ME系列刷卡器控制器: ME3X(蓝牙, 密码键盘)或ME11(音频)
 */
public class MExxDeviceController {
	private final Device device;

	public MExxDeviceController(Device device) {
		this.device = device;
	}

	public boolean isBlueconnected() {
		return device.isBluetooth();
	}

	public boolean isAudioconnected() {
		return !device.isBluetooth();
	}

	/**
	 * 显示提示并等待刷卡、插卡或挥卡, 只接受监听器允许的卡种, 超时抛ProcessTimeoutException;
	 * 记下刷卡方式后把卡交给监听器
	 */
	public void startTransfer(Context context, String msg, BigDecimal amount, int timeout, TimeUnit unit,
			SimpleTransferListener listener, Me11SwipeParams me11params) throws Exception {
		// A kind is offered only if its module is listed too. For example, kinds {SWIPER, NCCARD}
		// with modules {COMMON_SWIPER, COMMON_ICCARD} leave only SWIPER, since NCCARD maps to
		// COMMON_RFCARD.
		List<ModuleType> modules = Arrays.asList(listener.getModuletypes());
		List<OpenCardType> kinds = new ArrayList<OpenCardType>();
		for (OpenCardType kind : listener.getOpencardtypes()) {
			if (modules.contains(moduleOf(kind))) {
				kinds.add(kind);
			}
		}
		device.showMessage(msg);
		// Blocks until an acceptable card comes or the timeout passes. Any exception goes straight
		// out to the caller, before a swipe type is set.
		OpenCardType kind = device.openCardReader(kinds, timeout, unit);
		ReaderResult result = listener.getResult();
		if (kind == OpenCardType.SWIPER && isBlueconnected()) {
			result.setSwipetype(ReaderResult.SwipeType.ME3X_SWIP);
			listener.onSwipMagneticCard(device.readSwipe(), amount);
		} else if (kind == OpenCardType.SWIPER) {
			result.setSwipetype(ReaderResult.SwipeType.ME11_SWIP);
			// An audio swipe needs me11params, which supplies the plain-mode flag and time bytes
			// for the track read.
			listener.onMe11Swip(device.readMe11Swipe(me11params.isPlainMode(), me11params.getTime()));
		} else if (kind == OpenCardType.ICCARD) {
			result.setSwipetype(isBlueconnected() ? ReaderResult.SwipeType.ME3X_PBOC : ReaderResult.SwipeType.ME11_PBOC);
			listener.onPBOCstarted();
			// The EMV controller gets the listener as its callback, so the rest of the chip run
			// arrives through the listener's EMV methods.
			device.getEmvTransController(listener).startEmv(amount);
		} else {
			result.setSwipetype(ReaderResult.SwipeType.QPBOC);
			listener.onQpbocFinished(device.readEmvInfo(amount));
		}
	}

	/** 当前卡的二磁道(IC卡为二磁道等效数据) **/
	public SwipResult getTrackText(int track) throws InterruptedException {
		return device.readSwipe();
	}

	/** 刷卡器密码键盘输入密码 **/
	public PinInputEvent startPininput(AccountInputType ait, String account, int maxLength, boolean enterEnabled,
			String msg, long timeout) {
		// Of the arguments, only ait, account and maxLength reach the pad, after msg is shown.
		device.showMessage(msg);
		return device.startPinInput(ait, account, maxLength);
	}

	/**
	 * Every kind other than SWIPER and ICCARD maps to COMMON_RFCARD.
	 */
	private static ModuleType moduleOf(OpenCardType kind) {
		switch (kind) {
		case SWIPER:
			return ModuleType.COMMON_SWIPER;
		case ICCARD:
			return ModuleType.COMMON_ICCARD;
		default:
			return ModuleType.COMMON_RFCARD;
		}
	}
}
