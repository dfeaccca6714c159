// Stand-in for a connected ME-series card reader (the device and its SDK cannot be had here). Its input is what a
// person does at it, presenting cards and typing a PIN; it computes its answers from that.
package com.newland.mtype;

import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.payneteasy.tlv.HexUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Device {
	private final boolean bluetooth;
	private final BlockingQueue<Card> cards = new LinkedBlockingQueue<Card>();
	private final Map<String, String> hashIds = new HashMap<String, String>();
	private Card card;
	private String pin = "";
	private String message;

	private static class Card {
		final OpenCardType type;
		final String track2;
		final byte[] emvData;

		Card(OpenCardType type, String track2, byte[] emvData) {
			this.type = type;
			this.track2 = track2;
			this.emvData = emvData;
		}
	}

	private Device(boolean bluetooth) {
		this.bluetooth = bluetooth;
	}

	/** An ME3X over Bluetooth, with a PIN pad. */
	public static Device me3x() {
		return new Device(true);
	}

	/** An ME11 over the audio jack. */
	public static Device me11() {
		return new Device(false);
	}

	public boolean isBluetooth() {
		return bluetooth;
	}

	/** A person swipes a card whose track 2 is "PAN=YYMM" + service code + discretionary data. */
	public void swipe(String track2) {
		cards.add(new Card(OpenCardType.SWIPER, track2, null));
	}

	/** A person inserts a chip card: its EMV data as TLV and its track-2 equivalent. */
	public void insert(byte[] emvData, String track2) {
		cards.add(new Card(OpenCardType.ICCARD, track2, emvData));
	}

	/** A person taps a contactless card. */
	public void tap(byte[] emvData, String track2) {
		cards.add(new Card(OpenCardType.NCCARD, track2, emvData));
	}

	/** A person types a PIN on the pad, for the next PIN entry. */
	public void typePin(String pin) {
		this.pin = pin;
	}

	public void showMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/** Waits for a card of one of the kinds, passing over the others, and returns its kind. */
	public OpenCardType openCardReader(List<OpenCardType> kinds, long timeout, TimeUnit unit)
			throws InterruptedException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		do {
			card = cards.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
			if (card == null) {
				throw new ProcessTimeoutException("no card within " + timeout + " " + unit);
			}
		} while (!kinds.contains(card.type));
		return card.type;
	}

	/** Track 2 (a chip's track-2 equivalent) of the present card. */
	public SwipResult readSwipe() {
		return new SwipResult(field(4, 7), account());
	}

	/** Track 2 as bytes; out of plain mode the 16 bytes before its last one or two are enciphered with the time. */
	public ME11SwipResult readMe11Swipe(boolean plainMode, byte[] time) {
		byte[] track = card.track2.getBytes(StandardCharsets.US_ASCII);
		if (!plainMode) {
			int start = track.length - (track.length % 2 == 0 ? 18 : 17);
			for (int i = Math.max(start, 0); i < start + 16; i++) {
				track[i] ^= time[(i - start) % time.length];
			}
		}
		return new ME11SwipResult(field(4, 7), account(), track, field(0, 4));
	}

	/** The present chip's EMV data, with the amount as 9F02; malformed data throws. */
	public EmvTransInfo readEmvInfo(BigDecimal amount) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(card.emvData);
		tlv.append(0x9f02, HexUtil.parseHex(String.format("%012d", amount.movePointRight(2).longValue())));
		return new EmvTransInfo(tlv);
	}

	public EmvTransController getEmvTransController(EmvControllerListener listener) {
		return new EmvTransController(this, listener);
	}

	/**
	 * The typed PIN as an ISO 9564 format-0 block with the account, or with the card a hash id was made from; no
	 * success when nothing was typed.
	 */
	public PinInputEvent startPinInput(AccountInputType type, String account, int maxLength) {
		String acctNo = type == AccountInputType.USE_ACCT_HASH ? hashIds.get(account) : account;
		String pan = "000000000000" + acctNo.substring(0, acctNo.length() - 1); // without its check digit
		String digits = pin.length() > maxLength ? pin.substring(0, maxLength) : pin;
		pin = "";
		if (digits.isEmpty()) {
			return new PinInputEvent(false, null, 0);
		}
		byte[] block = HexUtil.parseHex(String.format("0%X%-14s", digits.length(), digits).replace(' ', 'F'));
		byte[] panField = HexUtil.parseHex("0000" + pan.substring(pan.length() - 12));
		for (int i = 0; i < block.length; i++) {
			block[i] ^= panField[i];
		}
		return new PinInputEvent(true, block, digits.length());
	}

	private Account account() {
		int separator = separator();
		if (separator < 0) {
			return new Account(null, null);
		}
		String acctNo = card.track2.substring(0, separator);
		String hashId = UUID.nameUUIDFromBytes(acctNo.getBytes(StandardCharsets.US_ASCII)).toString();
		hashIds.put(hashId, acctNo);
		return new Account(acctNo, hashId);
	}

	/** Characters from..to after the separator: 0..4 the expiry date, 4..7 the service code. */
	private String field(int from, int to) {
		int separator = separator();
		return separator < 0 || card.track2.length() <= separator + to ? null
				: card.track2.substring(separator + 1 + from, separator + 1 + to);
	}

	private int separator() {
		int separator = card.track2.indexOf('=');
		return separator < 0 ? card.track2.indexOf('D') : separator;
	}
}
