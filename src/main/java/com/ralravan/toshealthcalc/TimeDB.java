/*
 * Wraps one SQLite table of reminders holding a time (millis kept as text), health and max health.
 * Callers must call open() before any query and close() afterwards; open() builds a new helper
 * each time. createReminder returns the new row id, the fetch methods hand back cursors the caller
 * must close, and getAllReminder turns all rows into TimeHealthData sorted by the time column.
 * TimeDBHelper creates the schema or adds the max health column when upgrading from version 1.
 */
package com.ralravan.toshealthcalc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import com.ralravan.toshealthcalc.datatype.TimeHealthData;
import com.ralravan.toshealthcalc.debug.Log;

import java.util.ArrayList;
import java.util.List;

public class TimeDB {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DATE_TIME = "reminder_date_time";
	public static final String KEY_HEALTH = "health";
	public static final String KEY_MAX_HEALTH = "maxHealth";
	
	private static final String DATABASE_NAME = "reminderDB";
	private static final String DATABASE_TABLE = "reminder";
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * maxHealth defaults to -1, which is also what rows migrated from version 1 receive.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
		+ KEY_ROWID + " integer primary key autoincrement, "
		+ KEY_DATE_TIME + " text, "
		+ KEY_HEALTH + " integer, "
		+ KEY_MAX_HEALTH + " integer default -1); ";
	
	private final Context context;
	
	private TimeDBHelper mDbHelper;
	private SQLiteDatabase mDB;
	
	public TimeDB(Context c) {
		this.context = c;
	}
	
	/**
	 * getWritableDatabase runs onCreate or onUpgrade when needed; returning this allows new
	 * TimeDB(c).open() in one expression.
	 */
	public TimeDB open() throws SQLException {
		mDbHelper = new TimeDBHelper(context);
		mDB = mDbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closing the helper also closes mDB, so the instance needs open() again before further use.
	 */
	public void close() {
		mDbHelper.close();
	}
	
	public long createReminder(TimeHealthData thd) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DATE_TIME, thd.timeToMillisString());
		initialValues.put(KEY_HEALTH, thd.getHealth());
		initialValues.put(KEY_MAX_HEALTH, thd.getMaxHealth());
		
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		return mDB.insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean deleteReminder(long rowId) {
		// True when at least one row matched the id.
		return mDB.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public Cursor fetchAllReminder() {
		// Unordered full-table cursor; the caller owns and must close it.
		return mDB.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_DATE_TIME, KEY_HEALTH, KEY_MAX_HEALTH}, null, null, null, null, null);
	}
	
	public Cursor fetchReminder(long rowId) throws SQLException {
		// The cursor is moved to its first row; when no row matches, it is simply empty and
		// moveToFirst has no row to land on.
		Cursor mCursor = mDB.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_DATE_TIME, KEY_HEALTH, KEY_MAX_HEALTH},
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public List<TimeHealthData> getAllReminder() {
		List<TimeHealthData> result = new ArrayList<TimeHealthData>();
		String[] columns = new String[] { TimeDB.KEY_ROWID, TimeDB.KEY_DATE_TIME, TimeDB.KEY_HEALTH, TimeDB.KEY_MAX_HEALTH };
		// Ordering is by the text column, so rows sort by string comparison of their millis
		// values.
		String orderBy = TimeDB.KEY_DATE_TIME;
		Cursor c = mDB.query(TimeDB.DATABASE_TABLE, columns, null, null, null, null, orderBy);
		int iRow = c.getColumnIndex(TimeDB.KEY_ROWID);
		int iDate = c.getColumnIndex(TimeDB.KEY_DATE_TIME);
		int iHealth = c.getColumnIndex(TimeDB.KEY_HEALTH);
		int iMaxHealth = c.getColumnIndex(TimeDB.KEY_MAX_HEALTH);
		
		while (c.moveToNext())
		{
			long id = c.getLong(iRow);
			// Reading the text column with getLong relies on SQLite converting numeric text to an
			// integer.
			long datetime = c.getLong(iDate);
			int health = c.getInt(iHealth);
			int maxHealth = c.getInt(iMaxHealth);
			Time t = new Time();
			t.set(datetime);
			// This constructor keeps the row id, which deleteReminder needs later.
			TimeHealthData thd = new TimeHealthData(id, t, health, maxHealth);			
			
			result.add(thd);
		}
		c.close();
		
		return result;
	}

	public int deleteAllReminder() {
		// Returns how many rows were removed; passing a null where clause deletes them all.
		return mDB.delete(TimeDB.DATABASE_TABLE, null, null);
	}
	
	// Internal class for creating table for first time, updating table...
	private static class TimeDBHelper extends SQLiteOpenHelper {

		public TimeDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("CREATE DB", DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a version-1 database is migrated; existing rows get -1 for the new column.
			if (oldVersion == 1) {
				String sql = "alter table " + DATABASE_TABLE + " add column " + KEY_MAX_HEALTH + " integer default -1;";
				db.execSQL(sql);
			}
		}
	}

}
