/*
 * Pages through the notes table of the shared database, newest date first, and removes single
 * notes by id.
 */
package com.garrovex.timelock.android.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import meobu.android.base.MeobuSQLiteDataSource;

/**
 * The notes, newest first.
 */
public class TimeLockNotesDataSource extends MeobuSQLiteDataSource {

	public TimeLockNotesDataSource(Context context) {
		super(context, TimeLockContentsDataSource.DATABASE, TimeLockContentsDataSource.SCHEMA);
	}

	public ArrayList<TimeLockNote> retrieve(int offset, int count) {
		ArrayList<TimeLockNote> list = new ArrayList<TimeLockNote>();
		// Count and offset are bound as LIMIT and OFFSET: retrieve(20, 10) returns the 21st to
		// 30th newest notes, and a count of Integer.MAX_VALUE reads them all.
		Cursor cursor = database.rawQuery("SELECT _id, name, content, date FROM notes ORDER BY date DESC LIMIT ? OFFSET ?",
				new String[] { String.valueOf(count), String.valueOf(offset) });
		try {
			while (cursor.moveToNext()) {
				list.add(new TimeLockNote(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public void delete(int id) {
		database.delete("notes", "_id = ?", new String[] { String.valueOf(id) });
	}
}
