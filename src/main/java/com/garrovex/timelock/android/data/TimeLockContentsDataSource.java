/*
 * Reads, adds and removes rows of the contents table, turning each row into a Data item and each
 * insert into a Data built from the arguments plus the new row id, so no read-back query is
 * needed. DATABASE and SCHEMA are handed to the base class here and reused by the folder, note and
 * voice data sources, so all four tables share one database file.
 */
package com.garrovex.timelock.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrovex.timelock.android.TimeLockApplication.Data;

import java.util.ArrayList;

import meobu.android.base.MeobuSQLiteDataSource;

/**
 * The stored items: encrypted media path, thumbnail path, type, date and folder.
 */
public class TimeLockContentsDataSource extends MeobuSQLiteDataSource {

	static final String DATABASE = "timelock.db";
	/**
	 * Lists all four tables of the shared database; every data source passes this same array, so a
	 * table added here reaches all of them.
	 */
	static final String[] SCHEMA = {
		"CREATE TABLE contents (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, path TEXT, thumbnail TEXT, date INTEGER, folder INTEGER)",
		"CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, parent INTEGER)",
		"CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, content TEXT, date INTEGER)",
		"CREATE TABLE voices (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, date INTEGER)"
	};

	public TimeLockContentsDataSource(Context context) {
		super(context, DATABASE, SCHEMA);
	}

	public ArrayList<Data> retrieveAll() {
		ArrayList<Data> list = new ArrayList<Data>();
		// No ordering clause is given, so rows come in SQLite's order; the getter indices below
		// follow this projection, so changing one means changing the other.
		Cursor cursor = database.query("contents", new String[] { "_id", "type", "path", "thumbnail", "date", "folder" },
				null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				list.add(new Data(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
						cursor.getLong(4), cursor.getInt(5)));
			}
		} finally {
			// Closing in finally releases the cursor even when a getter throws.
			cursor.close();
		}
		return list;
	}

	public Data insert(int type, String path, String thumbnail, long date, int folder) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("path", path);
		values.put("thumbnail", thumbnail);
		values.put("date", date);
		values.put("folder", folder);
		// insertOrThrow raises an SQLException instead of returning -1; the long row id is
		// narrowed to int for Data.
		int id = (int) database.insertOrThrow("contents", null, values);
		return new Data(id, type, path, thumbnail, date, folder);
	}

	public void delete(int id) {
		// Only the row is removed; the files named by path and thumbnail stay on disk.
		database.delete("contents", "_id = ?", new String[] { String.valueOf(id) });
	}
}
