/*
 * Pages through the voices table of the shared database, newest date first, and removes single
 * rows by id.
 */
package com.garrovex.timelock.android.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import meobu.android.base.MeobuSQLiteDataSource;

/**
 * The voice memos, newest first.
 */
public class TimeLockVoicesDataSource extends MeobuSQLiteDataSource {

	public TimeLockVoicesDataSource(Context context) {
		super(context, TimeLockContentsDataSource.DATABASE, TimeLockContentsDataSource.SCHEMA);
	}

	public ArrayList<TimeLockVoice> retrieve(int offset, int count) {
		ArrayList<TimeLockVoice> list = new ArrayList<TimeLockVoice>();
		// Count and offset are bound as LIMIT and OFFSET: retrieve(0, 5) returns the five newest
		// memos.
		Cursor cursor = database.rawQuery("SELECT _id, name, path, date FROM voices ORDER BY date DESC LIMIT ? OFFSET ?",
				new String[] { String.valueOf(count), String.valueOf(offset) });
		try {
			while (cursor.moveToNext()) {
				list.add(new TimeLockVoice(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public void delete(int id) {
		// Only the row is removed; the audio file at path stays, and APIRequestHandler deletes it
		// separately.
		database.delete("voices", "_id = ?", new String[] { String.valueOf(id) });
	}
}
