/*
 * Runs one payment from card to database. A swipe and a PIN are queued on the shared reader, and a
 * listener subclass reads the card. The account and amount are then stored as an annotated row,
 * and every row read back is printed. Input must be queued before startReadCard, because the read
 * takes a card that is already presented. The database part uses the result that onSwipeFinished
 * kept in finished, so it relies on a successful read.
 */
package com.newland.lqq.example;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newland.lqq.database.DaoUtil;
import com.newland.lqq.database.DataField;
import com.newland.lqq.database.DataField.DataType;
import com.newland.lqq.database.DataTable;
import com.newland.lqq.sep.kit.CodecUtils;
import com.newland.lqq.sep.mexxdevice.MExxDeviceController;
import com.newland.lqq.sep.mexxdevice.ReaderResult;
import com.newland.lqq.sep.mexxdevice.SimpleTransferListener;
import com.newland.mtype.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例: 在ME3X(替身)上刷卡输密码, 把这次交易存进数据库再读出来
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentExample {

	/**
	 * DaoUtil maps this class from its annotations. id becomes an autoincrement integer key,
	 * numbered from 1 on an empty table and filled in when rows are queried back.
	 */
	@DataTable(tablename = "payment")
	public static class PaymentRecord {
		@DataField(fname = "id", javatype = DataType.INT, primarykey = true)
		public int id;
		@DataField(fname = "account", javatype = DataType.STRING, sqltype = "text")
		public String account;
		@DataField(fname = "amount", javatype = DataType.DOUBLE, sqltype = "real")
		public double amount;
	}

	/**
	 * Static so that the test body, which queues input on it, and the controller built by
	 * initDeviceController both work on the same reader.
	 */
	private static final Device READER = Device.me3x();

	static class Payment extends SimpleTransferListener {
		ReaderResult finished;

		Payment(Context context) {
			super(context);
		}

		@Override
		public MExxDeviceController initDeviceController() {
			return new MExxDeviceController(READER);
		}

		@Override
		public void onSwipeFinished(ReaderResult result) {
			finished = result;
			System.out.println("account " + result.getSwipRslt().getAccount().getAcctNo());
			System.out.println("pin block " + CodecUtils.hexString(result.getPinblock()));
		}

		@Override
		public void onSwipeError(Exception exception) {
			System.out.println("swipe error " + exception);
		}
	}

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		READER.swipe("6222021234567890123=49121011234567890");
		READER.typePin("123456");
		Payment payment = new Payment(context);
		payment.setAmount("88.00");
		payment.startReadCard();

		// onCreate runs when the helper first opens a database file that has no version yet, so
		// the payment table exists before the insert below.
		SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "payments.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(DaoUtil.createTableSQL(PaymentRecord.class));
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		PaymentRecord record = new PaymentRecord();
		record.account = payment.finished.getSwipRslt().getAccount().getAcctNo();
		// getAmount gives back the "88.00" set above, parsed here to 88.0 for the real column.
		record.amount = Double.parseDouble(payment.getAmount());
		DaoUtil.insertSingleObject(helper, record);
		for (Object stored : DaoUtil.queryAllObjects(helper, PaymentRecord.class)) {
			PaymentRecord r = (PaymentRecord) stored;
			System.out.println("stored #" + r.id + " " + r.account + " " + r.amount);
		}
	}
}
