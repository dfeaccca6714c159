/*
 * Checks DaoUtil's annotation-driven persistence against SQLite under Robolectric. It covers table
 * SQL built from the annotations, inserts, queries with raw where clauses, positional reads, and
 * updates and deletes keyed on the primary key. Each test's helper makes card_record in onCreate,
 * while Tag has no primary key and gets its table made by hand. The expected ids 1, 2 and 3 rely
 * on the table being empty when each test starts.
 */
package com.newland.lqq.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newland.lqq.database.DataField.DataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoUtilTest {

	/**
	 * Covers every DataType plus one field that is not stored: note, marked other, never becomes a
	 * column, so it reads back as null.
	 */
	@DataTable(tablename = "card_record")
	public static class Record {
		@DataField(fname = "id", javatype = DataType.INT, primarykey = true)
		public int id;
		@DataField(fname = "account", javatype = DataType.STRING, sqltype = "text")
		public String account;
		@DataField(fname = "amount", javatype = DataType.DOUBLE, sqltype = "real")
		public double amount;
		@DataField(fname = "times", javatype = DataType.INT, sqltype = "integer")
		public int times;
		@DataField(fname = "paid", javatype = DataType.BOOLEAN)
		public boolean paid;
		@DataField(fname = "note", javatype = DataType.STRING, sqltype = "text", other = true)
		public String note;

		public Record() {
		}

		Record(String account, double amount, int times, boolean paid) {
			this.account = account;
			this.amount = amount;
			this.times = times;
			this.paid = paid;
			this.note = "not stored";
		}
	}

	@DataTable(tablename = "card_tag")
	public static class Tag {
		@DataField(fname = "name", javatype = DataType.STRING, sqltype = "text")
		public String name;

		public Tag() {
		}

		Tag(String name) {
			this.name = name;
		}
	}

	private SQLiteOpenHelper helper;

	@Before
	public void openDatabase() {
		helper = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "records.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(DaoUtil.createTableSQL(Record.class));
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Uses both insert methods in order, so A, B and C get ids 1, 2 and 3.
	 */
	private void insertThree() {
		DaoUtil.insertSingleObject(helper, new Record("A", 1.5, 1, true));
		DaoUtil.insertObjects(helper, Arrays.<Object>asList(new Record("B", 20.25, 2, false),
				new Record("C", 300.0, 3, true)));
	}

	/**
	 * Joins the accounts in list order, so "BC" means exactly B and then C.
	 */
	private static String accounts(List<Object> records) {
		StringBuilder sb = new StringBuilder();
		for (Object record : records) {
			sb.append(((Record) record).account);
		}
		return sb.toString();
	}

	@Test
	public void createTableSQLGivesEveryStoredColumnAndNullWithoutTable() {
		// The primary key ignores sqltype and becomes integer primary key autoincrement. BOOLEAN
		// becomes bool without an sqltype, and note is left out. A class without DataTable gives
		// null.
		assertEquals("create table if not exists card_record (id integer primary key autoincrement,"
				+ "account text,amount real,times integer,paid bool)", DaoUtil.createTableSQL(Record.class));
		assertNull(DaoUtil.createTableSQL(String.class));
	}

	@Test
	public void withoutPrimaryKeyTheTableIsMadeAndUpdatesAndDeletesTouchNoRow() {
		// getWritableDatabase first runs onCreate for card_record only, so Tag's table is added
		// beside it here.
		helper.getWritableDatabase().execSQL(DaoUtil.createTableSQL(Tag.class));
		DaoUtil.insertObjects(helper, Arrays.<Object>asList(new Tag("gold"), new Tag("silver")));
		List<Object> tags = DaoUtil.queryAllObjects(helper, Tag.class);
		((Tag) tags.get(0)).name = "bronze";
		// Without a primary key, neither updates nor deletes have a key to match. None of these
		// four calls changes a row, so "bronze" is never written and both tags remain.
		DaoUtil.updateSingleObject(helper, tags.get(0));
		DaoUtil.updateObjects(helper, tags.subList(0, 1));
		DaoUtil.deleteSingleObject(helper, tags.get(1));
		DaoUtil.deleteObjects(helper, tags.subList(1, 2));
		List<Object> now = DaoUtil.queryAllObjects(helper, Tag.class);
		assertEquals(2, now.size());
		assertEquals("gold", ((Tag) now.get(0)).name);
		assertEquals("silver", ((Tag) now.get(1)).name);
	}

	@Test
	public void insertedObjectsComeBackNumberedWithTheirValues() {
		insertThree();
		// Rows come back in insertion order with ids from 1. true and false survive the round
		// trip, and note stays null.
		List<Object> all = DaoUtil.queryAllObjects(helper, Record.class);
		assertEquals(3, all.size());
		Record a = (Record) all.get(0);
		Record b = (Record) all.get(1);
		assertEquals(1, a.id);
		assertEquals(2, b.id);
		assertEquals("A", a.account);
		assertEquals(1.5, a.amount, 0);
		assertEquals(20.25, b.amount, 0);
		assertEquals(2, b.times);
		assertTrue(a.paid);
		assertFalse(b.paid);
		assertNull(a.note);
	}

	@Test
	public void queriesWithWhereAndEmptyResults() {
		insertThree();
		// The where text goes into the query as SQL: "amount > 10" keeps B (20.25) and C (300.0).
		assertEquals("BC", accounts(DaoUtil.queryObjects(helper, Record.class, "amount > 10")));
		assertEquals(3, ((Record) DaoUtil.querySingleObject(helper, Record.class, "account = 'C'")).times);
		// Booleans compare as 1 in SQL. No row has times above 5, so the result is an empty list
		// rather than null.
		assertTrue(DaoUtil.queryObjects(helper, Record.class, "paid = 1 and times > 5").isEmpty());
		// A where clause that matches nothing gives null from querySingleObject.
		assertNull(DaoUtil.querySingleObject(helper, Record.class, "account = 'Z'"));
	}

	@Test
	public void positionsFromEitherEndAndPastThem() {
		assertNull(DaoUtil.getFirst(helper, Record.class));
		insertThree();
		assertEquals("A", ((Record) DaoUtil.getFirst(helper, Record.class)).account);
		assertEquals("C", ((Record) DaoUtil.getLast(helper, Record.class)).account);
		// getAfterFirst counts from 0 at the first row and getBeforeLast from 0 at the last. With
		// A, B, C, offset 2 reaches C from the front and A from the back. Offsets 3 and -1 fall
		// outside and give null.
		assertEquals("C", ((Record) DaoUtil.getAfterFirst(helper, Record.class, 2)).account);
		assertEquals("A", ((Record) DaoUtil.getBeforeLast(helper, Record.class, 2)).account);
		assertNull(DaoUtil.getAfterFirst(helper, Record.class, 3));
		assertNull(DaoUtil.getBeforeLast(helper, Record.class, 3));
		assertNull(DaoUtil.getAfterFirst(helper, Record.class, -1));
		assertNull(DaoUtil.getBeforeLast(helper, Record.class, -1));
	}

	@Test
	public void updatesChangeRowsByPrimaryKeyOnly() {
		insertThree();
		List<Object> all = DaoUtil.queryAllObjects(helper, Record.class);
		Record b = (Record) all.get(1);
		b.amount = 99.5;
		b.paid = true;
		// b still carries id 2 from the query, so only row 2 changes. updateObjects then rewrites
		// rows 1 and 3 from a and c.
		DaoUtil.updateSingleObject(helper, b);
		Record a = (Record) all.get(0);
		Record c = (Record) all.get(2);
		a.account = "A2";
		c.account = "C2";
		DaoUtil.updateObjects(helper, Arrays.<Object>asList(a, c));

		List<Object> now = DaoUtil.queryAllObjects(helper, Record.class);
		assertEquals("A2BC2", accounts(now));
		assertEquals(99.5, ((Record) now.get(1)).amount, 0);
		assertTrue(((Record) now.get(1)).paid);
		// Row 3 keeps 300.0, because c was read with that amount and only its account was changed.
		assertEquals(300.0, ((Record) now.get(2)).amount, 0);
	}

	@Test
	public void deletesByPrimaryKeyByWhereAndAll() {
		insertThree();
		DaoUtil.insertSingleObject(helper, new Record("D", 4, 4, false));
		List<Object> all = DaoUtil.queryAllObjects(helper, Record.class);
		// Deleting by object removes row 1 (A), and all.subList(2, 3) holds C, so B and D remain.
		DaoUtil.deleteSingleObject(helper, all.get(0));
		DaoUtil.deleteObjects(helper, new ArrayList<Object>(all.subList(2, 3)));
		assertEquals("BD", accounts(DaoUtil.queryAllObjects(helper, Record.class)));
		// With a where clause only matching rows go; without one the table is emptied.
		DaoUtil.deleteAll(helper, Record.class, "account = 'D'");
		assertEquals("B", accounts(DaoUtil.queryAllObjects(helper, Record.class)));
		DaoUtil.deleteAll(helper, Record.class);
		assertTrue(DaoUtil.queryAllObjects(helper, Record.class).isEmpty());
	}
}
