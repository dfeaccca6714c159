/*
 * Maps classes marked with DataTable, and their fields marked with DataField, to SQLite tables and
 * rows through reflection, using static query, insert, update, delete and create-table helpers.
 * Every data method takes an SQLiteOpenHelper, opens a writable database, builds its SQL from the
 * annotation's table and column names, and closes the database before it returns. Reads create a
 * fresh instance per row through the no-argument constructor and pick the cursor getter from each
 * field's javatype. Writes fill ContentValues from the fields and leave out primarykey and other
 * fields; update and delete find the row by the integer primary key.
 */
package com.newland.lqq.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.newland.lqq.database.DataField.DataType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; all data methods are static synchronized, so they share the DaoUtil class lock
 * and run one at a time across threads.
 */
public class DaoUtil {
	/***
	 * 查询所有指定数据
	 * 
	 * @param mdbh
	 * @param cls
	 * @param where
	 */
	public synchronized static <T extends List<Object>> T queryObjects(
			SQLiteOpenHelper mdbh, Class<?> cls, String where) {
		// The result is always an ArrayList, whatever T the caller names. It comes back empty when
		// cls lacks DataTable, mdbh is null or no row matches.
		T objs = (T) new ArrayList<Object>();
		if (cls.isAnnotationPresent(DataTable.class)) {
			String tablename = cls.getAnnotation(DataTable.class).tablename();
			if (mdbh != null) {
				SQLiteDatabase db = mdbh.getWritableDatabase();
				// where is pasted in verbatim after the keyword, so it must be a complete SQL
				// condition with its own quoting. For example "id=3" gives "select * from <table>
				// where id=3".
				String qry = "select * from " + tablename + " where " + where;
				Cursor cs = db.rawQuery(qry, null);
				// With zero rows the loop is skipped, and the empty list is still returned after
				// the cursor and database are closed.
				if (cs.getCount() > 0) {
					cs.moveToFirst();
					while (!cs.isAfterLast()) {
						try {
							// newInstance needs an accessible no-argument constructor. If it
							// fails, the exception is printed, that row is dropped, and the cursor
							// still advances below.
							Object obj = Class.forName(cls.getName())
									.newInstance();
							// getDeclaredFields returns only fields declared in cls itself, so
							// annotated fields inherited from a superclass are never filled.
							Field[] fs = cls.getDeclaredFields();
							for (Field f : fs) {
								if (f.isAnnotationPresent(DataField.class)) {
									f.setAccessible(true);

									DataField df = f.getAnnotation(DataField.class);
									// getColumnIndex gives -1 when the result has no column of
									// that name; such fields keep their constructor value.
									int index = cs.getColumnIndex(df.fname());

									if (index != -1) {
										if (df.javatype() == DataType.INT) {
											f.set(obj, cs.getInt(index));
										} else if (df.javatype() == DataType.DOUBLE) {
											f.set(obj, cs.getDouble(index));
										} else if (df.javatype() == DataType.STRING) {
											f.set(obj, cs.getString(index));
										} else if (df.javatype() == DataType.BOOLEAN) {
											// Only a stored value that reads back as the text "1"
											// becomes true; 0, any other text and NULL become
											// false.
											f.set(obj, "1".equals(cs.getString(index)));
										}
									}
								}
							}
							// A row is added only after instantiation and every field assignment
							// have succeeded.
							objs.add(obj);
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						// Advancing sits outside the try so that a failed row cannot make the loop
						// spin on the same position forever.
						cs.moveToNext();
					}
				}
				// The cursor is closed before its database. Closing the database here means the
				// next call reopens it through getWritableDatabase.
				cs.close();
				db.close();
			}
		}

		return objs;
	}

	/**
	 * Same row-to-object mapping as queryObjects but with no filter. With no ORDER BY, the list
	 * follows whatever order SQLite returns.
	 */
	public synchronized static <T extends List<Object>> T queryAllObjects(
			SQLiteOpenHelper mdbh, Class<?> cls) {
		T objs = (T) new ArrayList<Object>();
		if (cls.isAnnotationPresent(DataTable.class)) {
			String tablename = cls.getAnnotation(DataTable.class).tablename();
			if (mdbh != null) {
				SQLiteDatabase db = mdbh.getWritableDatabase();
				Cursor cs = db.rawQuery("select * from " + tablename, null);
				if (cs.getCount() > 0) {
					cs.moveToFirst();
					while (!cs.isAfterLast()) {
						try {
							Object obj = Class.forName(cls.getName())
									.newInstance();
							Field[] fs = cls.getDeclaredFields();
							for (Field f : fs) {
								if (f.isAnnotationPresent(DataField.class)) {
									f.setAccessible(true);

									DataField df = f.getAnnotation(DataField.class);
									int index = cs.getColumnIndex(df.fname());

									if (index != -1) {
										if (df.javatype() == DataType.INT) {
											f.set(obj, cs.getInt(index));
										} else if (df.javatype() == DataType.DOUBLE) {
											f.set(obj, cs.getDouble(index));
										} else if (df.javatype() == DataType.STRING) {
											f.set(obj, cs.getString(index));
										} else if (df.javatype() == DataType.BOOLEAN) {
											f.set(obj, "1".equals(cs.getString(index)));
										}
									}

								}
							}
							objs.add(obj);
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						cs.moveToNext();
					}
				}
				cs.close();
				db.close();
			}
		}

		return objs;
	}

	/**
	 * Maps only the first row that matches where. It returns null if cls lacks DataTable, mdbh is
	 * null, nothing matches or the constructor fails.
	 */
	public synchronized static Object querySingleObject(SQLiteOpenHelper mdbh,
			Class<?> cls, String where) {
		Object obj = null;
		if (cls.isAnnotationPresent(DataTable.class)) {
			String tablename = cls.getAnnotation(DataTable.class).tablename();
			if (mdbh != null) {
				SQLiteDatabase db = mdbh.getWritableDatabase();
				String qry = "select * from " + tablename + " where " + where;
				// Logs the full statement under the tag "Sqlite" before running it.
				Log.i("Sqlite", qry);
				Cursor cs = db.rawQuery(qry, null);
				if (cs.getCount() > 0) {
					cs.moveToFirst();
					try {

						obj = Class.forName(cls.getName()).newInstance();
						Field[] fs = cls.getDeclaredFields();

						for (Field f : fs) {
							if (f.isAnnotationPresent(DataField.class)) {
								f.setAccessible(true);
								DataField df = f.getAnnotation(DataField.class);
								int index = cs.getColumnIndex(df.fname());

								if (index != -1) {
									if (df.javatype() == DataType.INT) {
										f.set(obj, cs.getInt(index));
									} else if (df.javatype() == DataType.DOUBLE) {
										f.set(obj, cs.getDouble(index));
									} else if (df.javatype() == DataType.STRING) {
										f.set(obj, cs.getString(index));
									} else if (df.javatype() == DataType.BOOLEAN) {
										f.set(obj, "1".equals(cs.getString(index)));
									}
								}
							}
						}

					} catch (InstantiationException e) {
						// If a field assignment fails after construction, obj is still returned
						// with only the fields set so far.
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} 
				}
				cs.close();
				db.close();

			}
		}

		return obj;
	}

	/**
	 * Reads every row and keeps only the last one. With no ORDER BY, "last" means the last row in
	 * SQLite's returned order.
	 */
	public static synchronized Object getLast(SQLiteOpenHelper mdbh,
			Class<?> cls) {
		Object obj = null;
		if (cls.isAnnotationPresent(DataTable.class)) {
			String tablename = cls.getAnnotation(DataTable.class).tablename();
			if (mdbh != null) {
				SQLiteDatabase db = mdbh.getWritableDatabase();
				Cursor cs = db.rawQuery("select * from " + tablename, null);
				if (cs.getCount() > 0) {
					// The earlier getCount check guarantees at least one row, so moveToLast always
					// lands on a real row.
					cs.moveToLast();
					try {

						obj = Class.forName(cls.getName()).newInstance();
						Field[] fs = cls.getDeclaredFields();

						for (Field f : fs) {
							if (f.isAnnotationPresent(DataField.class)) {
								f.setAccessible(true);
								DataField df = f.getAnnotation(DataField.class);
								int index = cs.getColumnIndex(df.fname());

								if (index != -1) {
									if (df.javatype() == DataType.INT) {
										f.set(obj, cs.getInt(index));
									} else if (df.javatype() == DataType.DOUBLE) {
										f.set(obj, cs.getDouble(index));
									} else if (df.javatype() == DataType.STRING) {
										f.set(obj, cs.getString(index));
									} else if (df.javatype() == DataType.BOOLEAN) {
										f.set(obj, "1".equals(cs.getString(index)));
									}
								}
							}
						}

					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				cs.close();
				db.close();

			}
		}

		return obj;

	}

	/**
	 * before counts backwards from the last row: 0 gives the last row and 1 the one before it.
	 * With 5 rows and before=2, the cursor moves from position 4 to 2, the third row.
	 */
	public static synchronized Object getBeforeLast(SQLiteOpenHelper mdbh,
			Class<?> cls, int before) {
		Object obj = null;
		// A negative offset returns null before any database is opened.
		if (before < 0)
			return obj;
		if (cls.isAnnotationPresent(DataTable.class)) {
			String tablename = cls.getAnnotation(DataTable.class).tablename();
			if (mdbh != null) {
				SQLiteDatabase db = mdbh.getWritableDatabase();
				Cursor cs = db.rawQuery("select * from " + tablename, null);
				if (cs.getCount() > 0) {
					cs.moveToLast();
					// moveToPrevious stops at position -1. With 5 rows and before=5, the cursor
					// goes 4,3,2,1,0,-1 and ends before the first row.
					for (int i = 0; i < before; i++)
						cs.moveToPrevious();
					// This unbraced if governs only the try statement, so an out-of-range offset
					// skips the mapping and leaves obj null.
					if (!cs.isBeforeFirst())
						try {

							obj = Class.forName(cls.getName()).newInstance();
							Field[] fs = cls.getDeclaredFields();

							for (Field f : fs) {
								if (f.isAnnotationPresent(DataField.class)) {
									f.setAccessible(true);
									DataField df = f.getAnnotation(DataField.class);
									int index = cs.getColumnIndex(df.fname());

									if (index != -1) {
										if (df.javatype() == DataType.INT) {
											f.set(obj, cs.getInt(index));
										} else if (df.javatype() == DataType.DOUBLE) {
											f.set(obj, cs.getDouble(index));
										} else if (df.javatype() == DataType.STRING) {
											f.set(obj, cs.getString(index));
										} else if (df.javatype() == DataType.BOOLEAN) {
											f.set(obj, "1".equals(cs.getString(index)));
										}
									}
								}
							}

						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
				}
				cs.close();
				db.close();

			}
		}

		return obj;
	}

	/**
	 * Returns the first row in SQLite's returned order as a new instance, or null when the table
	 * is empty, cls lacks DataTable or mdbh is null.
	 */
	public static synchronized Object getFirst(SQLiteOpenHelper mdbh,
			Class<?> cls) {
		Object obj = null;
		if (cls.isAnnotationPresent(DataTable.class)) {
			String tablename = cls.getAnnotation(DataTable.class).tablename();
			if (mdbh != null) {
				SQLiteDatabase db = mdbh.getWritableDatabase();
				Cursor cs = db.rawQuery("select * from " + tablename, null);
				if (cs.getCount() > 0) {
					cs.moveToFirst();
					try {

						obj = Class.forName(cls.getName()).newInstance();
						Field[] fs = cls.getDeclaredFields();

						for (Field f : fs) {
							if (f.isAnnotationPresent(DataField.class)) {
								f.setAccessible(true);
								DataField df = f.getAnnotation(DataField.class);
								int index = cs.getColumnIndex(df.fname());

								if (index != -1) {
									if (df.javatype() == DataType.INT) {
										f.set(obj, cs.getInt(index));
									} else if (df.javatype() == DataType.DOUBLE) {
										f.set(obj, cs.getDouble(index));
									} else if (df.javatype() == DataType.STRING) {
										f.set(obj, cs.getString(index));
									} else if (df.javatype() == DataType.BOOLEAN) {
										f.set(obj, "1".equals(cs.getString(index)));
									}
								}
							}
						}

					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				cs.close();
				db.close();

			}
		}

		return obj;
	}

	/**
	 * after counts forwards from the first row: 0 gives the first row. With 5 rows, after=4 gives
	 * the fifth and after=5 ends past the end.
	 */
	public static synchronized Object getAfterFirst(SQLiteOpenHelper mdbh,
			Class<?> cls, int after) {
		Object obj = null;
		// A negative offset returns null without touching the database.
		if (after < 0)
			return obj;
		if (cls.isAnnotationPresent(DataTable.class)) {
			String tablename = cls.getAnnotation(DataTable.class).tablename();
			if (mdbh != null) {
				SQLiteDatabase db = mdbh.getWritableDatabase();
				Cursor cs = db.rawQuery("select * from " + tablename, null);
				if (cs.getCount() > 0) {
					cs.moveToFirst();
					for (int i = 0; i < after; i++)
						cs.moveToNext();
					// Past the end, isAfterLast is true, the mapping is skipped and the method
					// returns null.
					if (!cs.isAfterLast())
						try {

							obj = Class.forName(cls.getName()).newInstance();
							Field[] fs = cls.getDeclaredFields();

							for (Field f : fs) {
								if (f.isAnnotationPresent(DataField.class)) {
									f.setAccessible(true);
									DataField df = f.getAnnotation(DataField.class);
									int index = cs.getColumnIndex(df.fname());

									if (index != -1) {
										if (df.javatype() == DataType.INT) {
											f.set(obj, cs.getInt(index));
										} else if (df.javatype() == DataType.DOUBLE) {
											f.set(obj, cs.getDouble(index));
										} else if (df.javatype() == DataType.STRING) {
											f.set(obj, cs.getString(index));
										} else if (df.javatype() == DataType.BOOLEAN) {
											f.set(obj, "1".equals(cs.getString(index)));
										}
									}
								}
							}

						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
				}
				cs.close();
				db.close();

			}
		}

		return obj;

	}


	
	/***
	 * 批量插入对象
	 * @param mdbh
	 * @param objs
	 */
	public static synchronized void insertObjects(SQLiteOpenHelper mdbh,
			List<Object> objs) {
		// A null or empty list, or a null helper, does nothing and never opens the database.
		if (objs != null && objs.size() > 0 && mdbh != null) {
			SQLiteDatabase db = mdbh.getWritableDatabase();
			for (Object obj : objs) {
				// Only IllegalArgumentException and IllegalAccessException are caught for each
				// element, so an element failing with either is skipped and the rest are still
				// inserted.
				try {
					Class<?> cls = obj.getClass();
					String tablename = null;
					if (cls.isAnnotationPresent(DataTable.class)) {
						// Objects of a class without DataTable are passed over silently, so a list
						// may mix table classes.
						tablename = cls.getAnnotation(DataTable.class).tablename();
					}
					if (tablename != null) {
						Field[] fs = cls.getDeclaredFields();
						ContentValues cv = new ContentValues();
						for (Field f : fs) {
							if (f.isAnnotationPresent(DataField.class)) {
								f.setAccessible(true);
								DataField df = f.getAnnotation(DataField.class);
								// The primary key is left out so SQLite can assign it; per
								// createTableSQL it is an autoincrement integer. Fields flagged
								// other are never stored.
								if (df.primarykey() || df.other()) {
									continue;
								}
								if (df.javatype() == DataType.INT) {
									// Each cast follows the declared javatype, so javatype must
									// match the field's real type. For example, INT needs an int
									// or Integer field; a null wrapper stores NULL.
									cv.put(df.fname(), (Integer) f.get(obj));
								} else if (df.javatype() == DataType.DOUBLE) {
									cv.put(df.fname(), (Double) f.get(obj));
								} else if (df.javatype() == DataType.STRING) {
									cv.put(df.fname(), (String) f.get(obj));
								} else if (df.javatype() == DataType.BOOLEAN) {
									cv.put(df.fname(), (Boolean) f.get(obj));
								}
							}
						}
						// The row id returned by insert is discarded, so obj's primary-key field
						// is not set. Re-read the object before updating or deleting it.
						db.insert(tablename, null, cv);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}

			}
			db.close();
		}
	}
	
	/**
	 * obj must be non-null. Its getClass call is inside the try, but NullPointerException is not
	 * among the caught types.
	 */
	public static synchronized void insertSingleObject(SQLiteOpenHelper mdbh,
			Object obj) {
		if (mdbh != null) {
			SQLiteDatabase db = mdbh.getWritableDatabase();

			try {
				Class<?> cls = obj.getClass();
				String tablename = null;
				if (cls.isAnnotationPresent(DataTable.class)) {
					tablename = cls.getAnnotation(DataTable.class).tablename();
				}
				if (tablename != null) {
					Field[] fs = cls.getDeclaredFields();
					ContentValues cv = new ContentValues();
					for (Field f : fs) {
						if (f.isAnnotationPresent(DataField.class)) {
							f.setAccessible(true);
							DataField df = f.getAnnotation(DataField.class);
							if (df.primarykey() || df.other()) {
								continue;
							}
							if (df.javatype() == DataType.INT) {
								cv.put(df.fname(), (Integer) f.get(obj));
							} else if (df.javatype() == DataType.DOUBLE) {
								cv.put(df.fname(), (Double) f.get(obj));
							} else if (df.javatype() == DataType.STRING) {
								cv.put(df.fname(), (String) f.get(obj));
							} else if (df.javatype() == DataType.BOOLEAN) {
								cv.put(df.fname(), (Boolean) f.get(obj));
							}
						}
					}
					db.insert(tablename, null, cv);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			db.close();
		}
	}
	/***
	 * 批量更新对象
	 * @param mdbh
	 * @param objs
	 */
	public static synchronized void updateObjects(SQLiteOpenHelper mdbh,
			List<Object> objs) throws NullPointerException
			 {
		// The throws clause adds nothing for callers, since NullPointerException is unchecked.
		if (objs != null && objs.size() > 0 && mdbh != null) {
			SQLiteDatabase db = mdbh.getWritableDatabase();
			for (Object obj : objs) {
				try {
					Class<?> cls = obj.getClass();
					String tablename = null;
					if (cls.isAnnotationPresent(DataTable.class)) {
						tablename = cls.getAnnotation(DataTable.class).tablename();
					}
					if (tablename != null) {
						Field[] fs = cls.getDeclaredFields();
						ContentValues cv = new ContentValues();
						String where = null;
						for (Field f : fs) {
							if (f.isAnnotationPresent(DataField.class)) {
								f.setAccessible(true);
								DataField df = f.getAnnotation(DataField.class);
								// The row is located by the primary-key field, which must hold an
								// Integer. Field "id" holding 7 gives the condition "id=7".
								if (df.primarykey() && !df.other()) {
									where = df.fname() + "=" + (Integer) f.get(obj);
									continue;
								}else if(df.other()){
									continue;
								}
								if (df.javatype() == DataType.INT) {
									cv.put(df.fname(), (Integer) f.get(obj));
								} else if (df.javatype() == DataType.DOUBLE) {
									
									cv.put(df.fname(), (Double) f.get(obj));
								} else if (df.javatype() == DataType.STRING) {
									
									cv.put(df.fname(), (String) f.get(obj));
								} else if (df.javatype() == DataType.BOOLEAN) {
									
									cv.put(df.fname(), (Boolean) f.get(obj));
								}
							}
						}
						// Without a usable primary key, where stays null and the object is not
						// written. Passing null would have updated every row.
						if (where != null)
							db.update(tablename, cv, where, null);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}

			}
			db.close();
		}
	}
	
	/**
	 * Same per-object logic as updateObjects for a single instance. All non-key, non-other
	 * annotated fields are written, so fields left null overwrite stored values with NULL.
	 */
	public static synchronized void updateSingleObject(SQLiteOpenHelper mdbh,
			Object obj) throws NullPointerException
			 {
		if (mdbh != null) {
			SQLiteDatabase db = mdbh.getWritableDatabase();
			try {
				Class<?> cls = obj.getClass();
				String tablename = null;
				if (cls.isAnnotationPresent(DataTable.class)) {
					tablename = cls.getAnnotation(DataTable.class).tablename();
				}
				if (tablename != null) {
					Field[] fs = cls.getDeclaredFields();
					ContentValues cv = new ContentValues();
					String where = null;
					for (Field f : fs) {
						if (f.isAnnotationPresent(DataField.class)) {
							f.setAccessible(true);
							DataField df = f.getAnnotation(DataField.class);

							// The last non-other primarykey field met in declaration order
							// supplies the where clause.
							if (df.primarykey() && !df.other()) {
								where = df.fname() + "=" + (Integer) f.get(obj);
								continue;
							}else if(df.other()){
								continue;
							}
							if (df.javatype() == DataType.INT) {
								cv.put(df.fname(), (Integer) f.get(obj));
							} else if (df.javatype() == DataType.DOUBLE) {
								cv.put(df.fname(), (Double) f.get(obj));
							} else if (df.javatype() == DataType.STRING) {
								cv.put(df.fname(), (String) f.get(obj));
							} else if (df.javatype() == DataType.BOOLEAN) {
								cv.put(df.fname(), (Boolean) f.get(obj));
							}
						}
					}
					if (where != null)
						db.update(tablename, cv, where, null);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			db.close();
		}
	}
	
	/***
	 * 批量删除对象
	 * 
	 * @param mdbh
	 * @param objs
	 */
	public static synchronized void deleteObjects(SQLiteOpenHelper mdbh,
			List<Object> objs) {
		// The list, each object's class and the key rules are the same as in updateObjects. Only
		// the primary key is read.
		if (objs != null && objs.size() > 0 && mdbh != null) {
			SQLiteDatabase db = mdbh.getWritableDatabase();
			for (Object obj : objs) {
				try {
					Class<?> cls = obj.getClass();
					String tablename = null;
					if (cls.isAnnotationPresent(DataTable.class)) {
						tablename = cls.getAnnotation(DataTable.class).tablename();
					}
					if (tablename != null) {
						Field[] fs = cls.getDeclaredFields();
						String where = null;
						for (Field f : fs) {
							if (f.isAnnotationPresent(DataField.class)) {
								f.setAccessible(true);
								DataField df = f.getAnnotation(DataField.class);

								// The loop stops at the first usable primary key, so later fields
								// are never read.
								if (df.primarykey() && !df.other()) {
									where = df.fname() + "=" + (Integer) f.get(obj);
									break;
								}
							}
						}
						// An object with no usable primary key is skipped rather than passed with
						// a null condition, which would empty the table.
						if (where != null)
							db.delete(tablename, where, null);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} 

			}
			db.close();
		}
	}
	
	/**
	 * Passing a null where to delete removes every row of the table mapped by cls.
	 */
	public static synchronized void deleteAll(SQLiteOpenHelper mdbh,
			Class<?> cls) {
		if (mdbh != null) {
			SQLiteDatabase db = mdbh.getWritableDatabase();
			String tablename = null;
			try {
				// Any exception is caught and printed, and the database is still closed
				// afterwards.
				if (cls.isAnnotationPresent(DataTable.class)) {
					tablename = cls.getAnnotation(DataTable.class).tablename();
				}
				if (tablename != null) {
					db.delete(tablename, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.close();
			// The log is written even when cls lacks DataTable, in which case it shows "delete all
			// from null".
			Log.i("Sqlite", "delete all from " + tablename);
		}
	}

	/**
	 * where must be a complete SQL condition, for example "id>3". Any exception, including an SQL
	 * error from a bad condition, is caught and printed, and the database is still closed.
	 */
	public static synchronized void deleteAll(SQLiteOpenHelper mdbh,
			Class<?> cls, String where) {
		if (mdbh != null) {
			SQLiteDatabase db = mdbh.getWritableDatabase();
			String tablename = null;
			try {
				if (cls.isAnnotationPresent(DataTable.class)) {
					tablename = cls.getAnnotation(DataTable.class).tablename();
				}
				if (tablename != null) {
					// the condition is appended to the table name, so no separate where clause is passed
					db.delete(tablename + " where " + where, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.close();
		}
	}

	/**
	 * Deletes the one row whose integer primary key equals obj's key field. obj must be non-null.
	 */
	public static synchronized void deleteSingleObject(SQLiteOpenHelper mdbh,
			Object obj) {
		if (mdbh != null) {
			SQLiteDatabase db = mdbh.getWritableDatabase();
			try {
				Class<?> cls = obj.getClass();
				String tablename = null;
				if (cls.isAnnotationPresent(DataTable.class)) {
					tablename = cls.getAnnotation(DataTable.class).tablename();
				}
				if (tablename != null) {
					Field[] fs = cls.getDeclaredFields();
					String where = null;
					for (Field f : fs) {
						if (f.isAnnotationPresent(DataField.class)) {
							f.setAccessible(true);
							DataField df = f.getAnnotation(DataField.class);
							
							if (df.primarykey() && !df.other()) {
								where = df.fname() + "=" + (Integer) f.get(obj);
								break;
							}
						}
					}
					if (where != null)
						db.delete(tablename, where, null);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			db.close();
		}
	}



	/**
	 * Builds the create statement only and never touches a database; it is not synchronized. It
	 * returns null for a class without DataTable or when any exception occurs.
	 */
	public static String createTableSQL(Class<?> cls) {
		StringBuffer sb = new StringBuffer();
		try{
		if (cls.isAnnotationPresent(DataTable.class)) {
			String tablename = cls.getAnnotation(DataTable.class).tablename();
			Field[] fs = cls.getDeclaredFields();
			// Kept apart from the other columns so the primary key always comes first in the
			// statement, whatever the field order.
			String primaryKey = "";
			for (Field f : fs) {
				if (f.isAnnotationPresent(DataField.class)) {
					f.setAccessible(true);
					DataField df = f.getAnnotation(DataField.class);
					// Fields flagged other get no column, matching their exclusion from inserts
					// and updates.
					if (df.other())
						continue;

					if (df.javatype() == DataType.INT) {
						if (df.primarykey()) {
							// Only an INT field can become the key. If several INT fields are
							// flagged, the last declared wins. A primarykey flag on other types is
							// ignored.
							primaryKey = df.fname() + " " + "integer primary key autoincrement,";
						} else {
							sb.append(df.fname() + " " + df.sqltype() + ",");
						}
					} else if (df.javatype() == DataType.STRING || df.javatype() == DataType.DOUBLE) {
						// For example, name (STRING, sqltype "text") and ok (BOOLEAN) next to an
						// INT key id give "create table if not exists t (id integer primary key
						// autoincrement,name text,ok bool)".
						sb.append(df.fname() + " " + df.sqltype() + ",");
					} else if (df.javatype() == DataType.BOOLEAN) {
						// BOOLEAN columns always get the declared type "bool", whatever sqltype
						// says.
						sb.append(df.fname() + " bool,");
					}
				}
			}
			// drop the trailing comma of the column list
			return "create table if not exists " + tablename + " (" + primaryKey
					+ sb.substring(0, sb.length() - 1) + ")";
		} else {
			// A class without the DataTable annotation has no table, so no statement is built.
			return null;
		}}catch(Exception e){
			// If the class has only a key column, sb is empty, substring(0, -1) throws, and this
			// catch leads to null being returned.
			e.printStackTrace();
		}
		return null;
	}
}
