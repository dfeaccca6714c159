/*
 * Drives SimpleTransferListener end to end against the Device that its controller wraps. Each test
 * presents cards and types PINs on device, calls startReadCard, then checks what onSwipeFinished
 * or onSwipeError received. The Payment subclass records every callback and answers the fallback
 * and soft-PIN questions. Input must be queued before startReadCard runs on the same thread,
 * because the read takes the first acceptable card and uses up the typed PIN.
 */
package com.newland.lqq.sep.mexxdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.newland.lqq.sep.kit.CodecUtils;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.AccountInputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimpleTransferListenerTest {
	private static final String TRACK = "6222021234567890123=49121011234567890";
	private static final String CHIP_TRACK = "6222021234567890=49122201234";
	private static final String PAN_TLV = "5A086222021234567890";
	private static final String CRYPTOGRAM_TLV = "9F26081122334455667788";

	/**
	 * initDeviceController reads this field, so the audio-reader tests swap in Device.me11()
	 * before making their Payment.
	 */
	private Device device = Device.me3x();

	/** A caller's payment on the test's reader, keeping what the callbacks tell. */
	private class Payment extends SimpleTransferListener {
		ReaderResult finished;
		Exception error;
		boolean fallBack;
		int softPins;
		/**
		 * Gathers both secondInsuranceFinished outcomes and onSwipeError exceptions, so the
		 * second-issuance test can wait on one queue whichever way the run ends.
		 */
		final BlockingQueue<Object> secondIssuance = new LinkedBlockingQueue<Object>();

		Payment() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public MExxDeviceController initDeviceController() {
			return new MExxDeviceController(device);
		}

		@Override
		public void onSwipeFinished(ReaderResult result) {
			finished = result;
		}

		@Override
		public void onSwipeError(Exception exception) {
			error = exception;
			secondIssuance.add(exception);
		}

		@Override
		public boolean onICcardFallBack() {
			return fallBack;
		}

		@Override
		public void onSoftPinInput(final ReaderResult result) {
			softPins++;
			new Thread(new Runnable() { // the person types the PIN on the phone a moment later
				@Override
				public void run() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					// The block is set before notifyall, so the waiting read finds it once it
					// wakes; only its 8-byte length is checked.
					result.setPinblock(new byte[8]);
					notifyall();
				}
			}).start();
		}

		@Override
		public void secondInsuranceFinished(boolean fn, EmvTransInfo tri) {
			secondIssuance.add(fn);
		}
	}

	/**
	 * Builds chip TLV data in this order: PAN, cryptogram, 9F27 with cid, 95 with tvr, then
	 * counter 9F36. Field 55 comes out reordered.
	 */
	private static byte[] chip(String cid, String tvr) {
		return ByteUtils.hexString2ByteArray(PAN_TLV + CRYPTOGRAM_TLV + "9F2701" + cid + "9505" + tvr + "9F36020001");
	}

	/**
	 * Codes are read off DeviceRTException; any other exception type fails this cast.
	 */
	private static int code(Exception e) {
		return ((DeviceRTException) e).getCode();
	}

	@Test
	public void me3xSwipeGetsAccountAndPinBlockFromThePad() {
		device.swipe(TRACK);
		device.typePin("123456");
		Payment payment = new Payment();
		payment.startReadCard();
		assertEquals("6222021234567890123", payment.finished.getSwipRslt().getAccount().getAcctNo());
		// The pad gives a format-0 block. 06123456FFFFFFFF XOR 0000123456789012, the last 12
		// account digits before the check digit, gives 06122662A9876FED.
		assertEquals("06122662A9876FED", CodecUtils.hexString(payment.finished.getPinblock()));
		assertEquals(6, payment.finished.getPinlength());

		device.swipe(TRACK);
		device.typePin("123456");
		Payment noPin = new Payment();
		// With PIN entry off, no block is asked for and the PIN typed above is not used up.
		noPin.setNeedPinInput(false);
		noPin.startReadCard();
		assertNull(noPin.finished.getPinblock());
	}

	@Test
	public void swipedChipCardReadsAgainUnlessFallbackIsAllowed() {
		// CHIP_TRACK's service code 220 marks a chip card. Without fallback the swipe is refused
		// and the reswipe message shown, and the TRACK swipe queued behind it is read instead.
		device.swipe(CHIP_TRACK);
		device.swipe(TRACK);
		Payment payment = new Payment();
		payment.setNeedPinInput(false);
		payment.startReadCard();
		assertTrue(payment.isReSwipe());
		assertEquals(payment.getReswipMsg(), device.getMessage());
		assertEquals("6222021234567890123", payment.finished.getSwipRslt().getAccount().getAcctNo());

		// With onICcardFallBack returning true, the same chip track is accepted as a swipe, and no
		// second card is needed.
		device.swipe(CHIP_TRACK);
		Payment fallBack = new Payment();
		fallBack.fallBack = true;
		fallBack.setNeedPinInput(false);
		fallBack.startReadCard();
		assertFalse(fallBack.isReSwipe());
		assertEquals("6222021234567890", fallBack.finished.getSwipRslt().getAccount().getAcctNo());

		device.swipe("6222021234567890123=4912"); // no service code
		Payment noServiceCode = new Payment();
		noServiceCode.setNeedPinInput(false);
		noServiceCode.startReadCard();
		assertEquals("6222021234567890123", noServiceCode.finished.getSwipRslt().getAccount().getAcctNo());
	}

	@Test
	public void me11SwipeAndChipTakeASoftPin() throws Exception {
		device = Device.me11();
		device.swipe(TRACK);
		Payment swipe = new Payment();
		// The audio reader has no pad, so the PIN comes once through onSoftPinInput. startReadCard
		// returns only after that callback's notifyall.
		swipe.startReadCard();
		assertEquals(1, swipe.softPins);
		assertEquals("6222021234567890123", swipe.finished.getMe11result().getAccount().getAcctNo());
		assertEquals(8, swipe.finished.getPinblock().length);

		device.insert(chip("80", "0000000000"), CHIP_TRACK);
		Payment pboc = new Payment();
		pboc.onRequestSelectApplication(null, null); // an earlier step of the chip's run
		pboc.startReadCard();
		// A chip on the audio link reads as ME11_PBOC and also takes its PIN through the soft-PIN
		// callback.
		assertEquals(ReaderResult.SwipeType.ME11_PBOC, pboc.finished.getSwipetype());
		assertEquals(1, pboc.softPins);
		assertEquals(8, pboc.finished.getPinblock().length);
	}

	@Test
	public void me11SwipeFailingAnyCheckGives1029() {
		device = Device.me11();
		String[] bad = { "6222021234567890123", // no separator, no account
				"62220212345678A0123=49121011234567890", // account not numeric
				"622202123=4912101", // track 2 shorter than 21 bytes
				"6222021234567890123=4912101123456789?", // end sentinel in the checked part
				"6222021234567890123=49AB1011234567890", // valid date not numeric
				"6222021234567890123=49121X11234567890" }; // service code not numeric
		for (String track : bad) {
			device.swipe(track);
			Payment payment = new Payment();
			payment.startReadCard();
			// Every bad track must end with 1029, both in getException and in onSwipeError, and
			// onSwipeFinished must never be called.
			assertEquals(track, 1029, code(payment.getException()));
			assertEquals(track, 1029, code(payment.error));
			assertNull(payment.finished);
		}
	}

	@Test
	public void me3xChipPacksField55InTagOrderAndTakesThePin() {
		device.insert(chip("80", "0000000000"), CHIP_TRACK);
		device.typePin("1234");
		Payment payment = new Payment();
		payment.setAmount("12.34");
		payment.startReadCard();
		ReaderResult result = payment.finished;
		assertEquals(ReaderResult.SwipeType.ME3X_PBOC, result.getSwipetype());
		// Field 55 comes out as 9F26, 9F27, 9F36, 95, then the amount. The PAN tag is left out,
		// and 12.34 becomes 9F02 06 000000001234.
		assertEquals(CRYPTOGRAM_TLV + "9F270180" + "9F36020001" + "95050000000000" + "9F0206000000001234",
				CodecUtils.hexString(result.getIcdata()));
		assertEquals("6222021234567890", result.getSwipRslt().getAccount().getAcctNo());
		assertEquals(4, result.getPinlength());

		device.insert(chip("80", "0000000000"), CHIP_TRACK);
		device.typePin("1234");
		Payment byAccount = new Payment();
		byAccount.setAccountInputType(AccountInputType.USE_ACCOUNT);
		// With USE_ACCOUNT no track result is stored, yet the block equals the first one, so the
		// pad was given the same account.
		byAccount.startReadCard();
		assertNull(byAccount.finished.getSwipRslt());
		assertArrayEquals(result.getPinblock(), byAccount.finished.getPinblock());
	}

	@Test
	public void chipRunEndsWithItsErrorCode() {
		Object[][] cases = { { chip("80", "0000080000"), true, 1015 }, // TVR bit 0x08 of byte 3 with pbocConfig
				{ chip("40", "0000000000"), false, 1014 }, // finished with no online request
				{ new byte[0], false, 1013 }, // no chip data: fallback
				{ ByteUtils.hexString2ByteArray("9F2608112233"), false, 1012 } }; // unreadable chip data
		// Each case inserts a fresh card and sets pbocConfig. The run must end with the listed
		// code in getException and no onSwipeFinished.
		for (Object[] c : cases) {
			device.insert((byte[]) c[0], CHIP_TRACK);
			Payment payment = new Payment();
			payment.setPbocConfig((Boolean) c[1]);
			payment.startReadCard();
			assertEquals(c[2], code(payment.getException()));
			assertNull(payment.finished);
		}

		// This chip data has no PAN tag, so with USE_ACCOUNT there is no account for the pad, and
		// the read ends in 1022 through onSwipeError.
		device.insert(ByteUtils.hexString2ByteArray(CRYPTOGRAM_TLV + "9F270180"), CHIP_TRACK);
		Payment noAccount = new Payment();
		noAccount.setAccountInputType(AccountInputType.USE_ACCOUNT);
		noAccount.startReadCard();
		assertEquals(1022, code(noAccount.error));
		assertNull(noAccount.finished);
	}

	@Test
	public void contactlessPacksField55AndAnEmptyAmountKeepsTheLast() {
		device.tap(chip("40", "0000000000"), CHIP_TRACK);
		Payment payment = new Payment();
		payment.setAmount("12.34");
		// The empty amount is ignored, so 12.34 still reaches 9F02 as 000000001234.
		payment.setAmount("");
		payment.startReadCard();
		assertEquals(ReaderResult.SwipeType.QPBOC, payment.finished.getSwipetype());
		assertTrue(CodecUtils.hexString(payment.finished.getIcdata()).endsWith("9F0206000000001234"));
	}

	@Test
	public void secondIssuanceFinishesWithTheHostsAnswer() throws Exception {
		device.insert(chip("80", "0000000000"), CHIP_TRACK);
		Payment payment = new Payment();
		payment.setNeedPinInput(false);
		payment.startReadCard();
		byte[] response = ByteUtils.hexString2ByteArray("910A11223344556677883030" + "71088606001122334455"
				+ "72058603AABBCC");
		// The outcome arrives through secondInsuranceFinished, possibly on another thread, hence
		// the 5-second polls: "00" ends true and "05" ends false.
		payment.doSecondInsurance("00", response);
		assertEquals(true, payment.secondIssuance.poll(5, TimeUnit.SECONDS));
		payment.doSecondInsurance("05", response);
		assertEquals(false, payment.secondIssuance.poll(5, TimeUnit.SECONDS));
		// A response cut short ends in onSwipeError with 1030 instead of a finish.
		payment.doSecondInsurance("00", ByteUtils.hexString2ByteArray("910A1122"));
		assertEquals(1030, code((Exception) payment.secondIssuance.poll(5, TimeUnit.SECONDS)));
	}

	@Test
	public void readErrorsReachOnSwipeError() {
		Payment timeout = new Payment();
		// With no card queued, a timeout of 1 ends in 1021. The same exception object is stored in
		// the result and passed to onSwipeError.
		timeout.setSwipeOutTime(1);
		timeout.startReadCard();
		assertEquals(1021, code(timeout.error));
		assertSame(timeout.error, timeout.getResult().getException());

		device.swipe(TRACK);
		Payment badAmount = new Payment();
		// A comma is not a decimal point for the amount parse, so the NumberFormatException itself
		// reaches onSwipeError rather than a coded error.
		badAmount.setAmount("12,34");
		badAmount.startReadCard();
		assertTrue(badAmount.error instanceof NumberFormatException);
	}

	@Test
	public void startWaitReturnsOnceAnEmvCallbackNotifies() throws Exception {
		device.insert(chip("80", "0000000000"), CHIP_TRACK);
		device.typePin("1234");
		final Payment payment = new Payment();
		// startReadCard runs on its own thread while this one blocks in startWait. startWait must
		// return after the chip run notifies, with the four-digit PIN already recorded.
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				payment.startReadCard();
			}
		});
		reader.start();
		payment.startWait();
		assertEquals(4, payment.getResult().getPinlength());
		reader.join();

		// Each of the three EMV request callbacks, called with nulls, must on its own wake a
		// thread blocked in startWait within five seconds.
		for (int callback = 0; callback < 3; callback++) {
			final Payment waiting = new Payment();
			Thread waiter = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						waiting.startWait();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			});
			waiter.start();
			if (callback == 0) {
				waiting.onRequestPinEntry(null, null);
			} else if (callback == 1) {
				waiting.onRequestSelectApplication(null, null);
			} else {
				waiting.onRequestTransferConfirm(null, null);
			}
			waiter.join(5000);
			assertFalse(waiter.isAlive());
		}
	}

	@Test
	public void cardsOfKindsLeftOutAreNotTaken() {
		device.insert(chip("80", "0000000000"), CHIP_TRACK);
		device.tap(chip("40", "0000000000"), CHIP_TRACK);
		device.swipe(TRACK);
		Payment payment = new Payment();
		payment.setNeedPinInput(false);
		// Kinds SWIPER and NCCARD meet modules SWIPER and ICCARD. NCCARD's module COMMON_RFCARD is
		// not listed, so only swipes are taken, and the inserted and tapped cards queued earlier
		// are passed over.
		payment.setOpencardtypes(new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.NCCARD });
		payment.setModuletypes(new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD });
		payment.startReadCard();
		assertEquals(ReaderResult.SwipeType.ME3X_SWIP, payment.finished.getSwipetype());
	}
}
