package meobu.android.base;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the media store: a picked photo's row, and an item's date.
 */
public class MeobuGalleryHandler {

	public static class MeobuGalleryItem {
		public long id;
		public String path;
		public long date;
	}

	/** Every Uri as a media-store photo, or null when one of them is not such a row. */
	public static MeobuGalleryItem[] queryPhotos(Context context, Uri[] uris) {
		MeobuGalleryItem[] items = new MeobuGalleryItem[uris.length];
		for (int i = 0; i < uris.length; i++) {
			if (!"media".equals(uris[i].getAuthority()) || !uris[i].getPath().contains("/images/")) {
				return null;
			}
			Cursor cursor = query(context, uris[i], MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_TAKEN);
			if (cursor == null) {
				return null;
			}
			try {
				if (!cursor.moveToFirst() || cursor.isNull(1)) {
					return null;
				}
				items[i] = new MeobuGalleryItem();
				items[i].id = cursor.getLong(0);
				items[i].path = cursor.getString(1);
				items[i].date = cursor.getLong(2);
			} finally {
				cursor.close();
			}
		}
		return items;
	}

	/** The media store's date for the Uri, 0 if none. */
	public static long queryMediaDate(Context context, Uri uri) {
		Cursor cursor = query(context, uri, MediaStore.Images.Media.DATE_TAKEN);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	private static Cursor query(Context context, Uri uri, String... projection) {
		try {
			return context.getContentResolver().query(uri, projection, null, null, null);
		} catch (Exception e) {
			return null;
		}
	}
}
