/*
 * Keeps the folders table of the shared database in step with TimeLockFolder objects. retrieveAll
 * reads every folder, insert builds the new folder from the generated id, and rename and delete
 * each touch one row by id.
 */
package com.garrovex.timelock.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import meobu.android.base.MeobuSQLiteDataSource;

/**
 * The user's folders: name and parent folder.
 */
public class TimeLockFoldersDataSource extends MeobuSQLiteDataSource {

	public TimeLockFoldersDataSource(Context context) {
		super(context, TimeLockContentsDataSource.DATABASE, TimeLockContentsDataSource.SCHEMA);
	}

	public ArrayList<TimeLockFolder> retrieveAll() {
		ArrayList<TimeLockFolder> list = new ArrayList<TimeLockFolder>();
		// Ordering by the autoincrement _id returns folders in creation order.
		Cursor cursor = database.query("folders", new String[] { "_id", "name", "parent" }, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				list.add(new TimeLockFolder(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public TimeLockFolder insert(String name, int parent) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("parent", parent);
		// The returned folder carries the generated row id, so callers can use it right away
		// without reloading.
		return new TimeLockFolder((int) database.insertOrThrow("folders", null, values), name, parent);
	}

	public void rename(int id, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		database.update("folders", values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Contents or sub-folders that refer to this id through folder or parent are not changed here.
	 */
	public void delete(int id) {
		database.delete("folders", "_id = ?", new String[] { String.valueOf(id) });
	}
}
