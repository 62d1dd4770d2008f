/*
 * A single-table SQLite store built from column names with default values. The table is created on
 * first open with an autoincrement id plus one column per default, and put fills any missing
 * column from the defaults. Every operation catches SQLException, reports it with the operation's
 * name to the ErrorListener, and returns a neutral value. getScanner walks all rows in id order,
 * and the caller closes it.
 */
package com.evriza.capptain.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

public final class CapptainStorage {

	public interface ErrorListener {
		void onError(String operation, SQLException e);
	}

	/**
	 * hasNext compares the cursor's position with the last row: a fresh cursor at -1 with 3 rows
	 * yields rows 0, 1 and 2. A null cursor from a failed query yields nothing.
	 */
	public static final class Scanner implements Iterable<ContentValues> {

		private final Cursor cursor;

		Scanner(Cursor cursor) {
			this.cursor = cursor;
		}

		@Override
		public Iterator<ContentValues> iterator() {
			// Every iterator shares the one cursor and continues from its current position, so a
			// scanner's rows can be walked only once.
			return new Iterator<ContentValues>() {

				@Override
				public boolean hasNext() {
					return cursor != null && cursor.getPosition() < cursor.getCount() - 1;
				}

				@Override
				public ContentValues next() {
					cursor.moveToNext();
					ContentValues values = new ContentValues();
					// Every column, id included, is copied, as a blob or else as a string.
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					return values;
				}
			};
		}

		public void close() {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private final SQLiteOpenHelper helper;
	private final String table;
	private final ContentValues defaults;
	private final ErrorListener listener;

	public CapptainStorage(Context context, String fileName, int version, final String table,
			final ContentValues columnsAndDefaultValues, ErrorListener listener) {
		this.table = table;
		this.defaults = columnsAndDefaultValues;
		this.listener = listener;
		helper = new SQLiteOpenHelper(context, fileName, null, version) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// The column type follows the default's Java type: a String default gives TEXT and
				// anything else gives INTEGER. For example, defaults name "x" and count 0 add name
				// TEXT and count INTEGER after the id, in keySet order.
				StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table)
						.append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
				for (String column : columnsAndDefaultValues.keySet()) {
					sql.append(", ").append(column).append(
							columnsAndDefaultValues.get(column) instanceof String ? " TEXT" : " INTEGER");
				}
				db.execSQL(sql.append(')').toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public Long put(ContentValues values) {
		// Starts from a copy of the defaults, so the caller's values override them and the stored
		// defaults stay unchanged.
		ContentValues row = new ContentValues(defaults);
		row.putAll(values);
		try {
			// Returns the new row id; null means the insert failed and the listener has already
			// been told.
			return helper.getWritableDatabase().insertOrThrow(table, null, row);
		} catch (SQLException e) {
			listener.onError("put", e);
			return null;
		}
	}

	public void delete(long id) {
		try {
			// Deleting an id that has no row changes nothing and reports no error.
			helper.getWritableDatabase().delete(table, "id = ?", new String[] { String.valueOf(id) });
		} catch (SQLException e) {
			listener.onError("delete", e);
		}
	}

	public void clear() {
		try {
			helper.getWritableDatabase().delete(table, null, null);
		} catch (SQLException e) {
			listener.onError("clear", e);
		}
	}

	public boolean isEmpty() {
		try {
			return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table) == 0;
		} catch (SQLException e) {
			listener.onError("isEmpty", e);
			// A failed count is reported as an empty table.
			return true;
		}
	}

	public void close() {
		helper.close();
	}

	public Scanner getScanner() {
		try {
			// Ordered by id, so rows come back in insertion order, because AUTOINCREMENT ids only
			// increase.
			return new Scanner(helper.getReadableDatabase().query(table, null, null, null, null, null, "id"));
		} catch (SQLException e) {
			listener.onError("getScanner", e);
			// A scanner over null spares callers a null check: it yields no rows and its close
			// does nothing.
			return new Scanner(null);
		}
	}
}
