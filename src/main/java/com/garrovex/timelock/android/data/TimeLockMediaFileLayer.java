/*
 * Turns a source media file into the two files of a stored item. generateSecretPaths picks the
 * pair of paths, then storeMediaFromFile takes a preview frame, which is a downsampled decode for
 * photos and a video frame otherwise, writes the encrypted copy and finally the JPEG thumbnail.
 * storeMediaFromDescriptor first copies a stream to a temporary file so that the same path can
 * run. The key is read from TimeLockApplication.cachePasscode() at store time.
 */
package com.garrovex.timelock.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.garrovex.timelock.android.TimeLockApplication;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData.ItemViewDataType;

import common.view.PercentAsyncTask;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import meobu.android.base.MeobuFileTools;

/**
 * Stores media in the safe: paths[0] the media encrypted with the cached passcode, paths[1] a
 * plain JPEG thumbnail of at most THUMBNAIL_SIZE pixels.
 */
public class TimeLockMediaFileLayer {

	/**
	 * Bounds both the decode sampling and the final thumbnail scaling; it is a mutable static, so
	 * changing it affects every later store.
	 */
	public static int THUMBNAIL_SIZE = 240;

	/** Two new paths in the app's hidden folder, on external storage when asked and mounted. */
	public static String[] generateSecretPaths(Context context, boolean external) {
		File dir = null;
		if (external && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalFilesDir(null);
		}
		// Falls back to internal files when external storage is not asked for, not mounted, or
		// getExternalFilesDir returns null.
		dir = new File(dir != null ? dir : context.getFilesDir(), ".timelock");
		dir.mkdirs();
		// One random UUID names both files, and the thumbnail only adds the .thumb suffix, so the
		// pair stays linked by name.
		String name = UUID.randomUUID().toString();
		return new String[] { new File(dir, name).getAbsolutePath(), new File(dir, name + ".thumb").getAbsolutePath() };
	}

	public static void storeMediaFromFile(File file, int type, String[] paths, PercentAsyncTask<?, ?> task) throws Exception {
		Bitmap frame = null;
		if (type == ItemViewDataType.Photo.ordinal()) {
			frame = decodePhoto(file.getPath());
		} else {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(file.getPath());
				// Any exception while reading the video is swallowed and leaves frame null, which
				// writeThumbnail turns into a placeholder square.
				frame = retriever.getFrameAtTime();
			} catch (Exception e) {
			} finally {
				// Released in finally so the retriever's native resources are freed on both
				// success and failure.
				retriever.release();
			}
		}
		InputStream in = new FileInputStream(file);
		try {
			// Progress is reported against the source file length; task may be null, as it is for
			// web uploads.
			MeobuFileTools.copyEncrypt(in, new File(paths[0]), TimeLockApplication.cachePasscode(), task, file.length());
		} finally {
			in.close();
		}
		// The thumbnail comes after the encrypted copy, so a failed encryption leaves no thumbnail
		// behind.
		writeThumbnail(frame, paths[1]);
	}

	/** Stores what an open descriptor reads, through a temporary copy. */
	public static void storeMediaFromDescriptor(FileDescriptor fd, FileInputStream fis, int type, String[] paths, PercentAsyncTask<?, ?> task)
			throws Exception {
		// The temporary copy goes to the default temp directory and is deleted in finally even
		// when storing fails.
		File temp = File.createTempFile("mbu", null);
		try {
			MeobuFileTools.copy(fis, temp);
			storeMediaFromFile(temp, type, paths, task);
		} finally {
			temp.delete();
		}
	}

	private static Bitmap decodePhoto(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass only reads the dimensions into outWidth and outHeight; no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		// Example: a 4000x3000 photo gives 4000/240 = 16, a power of two, so it decodes at
		// 250x187; any image at or below 240 on its longer side gives 1.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// decodeFile returns null for data it cannot decode, which is turned into an IOException
		// here.
		if (bitmap == null) {
			throw new IOException("Not a supported image");
		}
		return bitmap;
	}

	private static void writeThumbnail(Bitmap frame, String path) throws IOException {
		if (frame == null) {
			frame = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
			frame.eraseColor(0xff545454);
		}
		// Example: a 250x187 frame gives scale 0.96 and becomes 240x179; frames already within 240
		// keep their size because scale is then 1 or more.
		float scale = (float) THUMBNAIL_SIZE / Math.max(frame.getWidth(), frame.getHeight());
		if (scale < 1) {
			frame = Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)),
					Math.max(1, (int) (frame.getHeight() * scale)), true);
		}
		OutputStream out = new FileOutputStream(path);
		try {
			// Written as JPEG at quality 85 whatever the source format was.
			frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
		}
	}
}
