/*
 * Wraps a SQLiteOpenHelper that works at version 1 on the application context. Fields and methods
 * use database, which stays null until open() has run.
 */
package meobu.android.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens and closes the app's one SQLite database; the schema creates every table at once.
 */
public abstract class MeobuSQLiteDataSource {

	private final SQLiteOpenHelper helper;
	protected SQLiteDatabase database;

	protected MeobuSQLiteDataSource(Context context, String name, final String[] schema) {
		helper = new SQLiteOpenHelper(context.getApplicationContext(), name, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Each statement runs once, only when the database file is first created.
				// onUpgrade does nothing and the version stays at 1, so a later schema change does
				// not reach an existing file.
				for (String sql : schema) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		};
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}
}
