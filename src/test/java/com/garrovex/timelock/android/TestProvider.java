/*
 * A fake ContentProvider whose answers come from three maps that a test fills directly through the
 * instance register returns. openFile checks denial and forced failures before it looks a Uri up
 * in files, and query builds at most one row per Uri from rows.
 */
package com.garrovex.timelock.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;

import org.robolectric.Robolectric;

/**
 * Serves files under content Uris, and media-store rows (_id, _data, datetaken); denies paths under /denied, and a Uri's
 * first opens as many times as failures gives.
 */
public class TestProvider extends ContentProvider {

	/**
	 * Each Uri maps to the file that openFile opens read-only.
	 */
	final HashMap<Uri, File> files = new HashMap<Uri, File>();
	final HashMap<Uri, Object[]> rows = new HashMap<Uri, Object[]>();
	/**
	 * Holds the forced failures left for each Uri. Each failing open lowers the count by one, so a
	 * count of 2 makes the first two opens throw SecurityException and the third succeed.
	 */
	final HashMap<Uri, Integer> failures = new HashMap<Uri, Integer>();

	static TestProvider register(String authority) {
		return Robolectric.setupContentProvider(TestProvider.class, authority);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Denial is checked before existence, so a /denied Uri throws SecurityException even with
		// no file mapped. computeIfPresent leaves Uris that have no count alone.
		if (uri.getPath().startsWith("/denied") || failures.getOrDefault(uri, 0) > 0) {
			failures.computeIfPresent(uri, (key, count) -> count - 1);
			throw new SecurityException(uri.toString());
		} else if (!files.containsKey(uri)) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// A Uri without a row gets an empty cursor that still has the requested columns.
		MatrixCursor cursor = new MatrixCursor(projection);
		if (rows.containsKey(uri)) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				// Each requested column is looked up in the fixed order _id, _data, datetaken, so
				// the projection {datetaken, _id} yields {row[2], row[0]}.
				row[i] = rows.get(uri)[Arrays.asList("_id", "_data", "datetaken").indexOf(projection[i])];
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
