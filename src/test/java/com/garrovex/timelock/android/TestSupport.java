/*
 * Helpers that put the app into an unlocked state and fill its storage as the app itself would.
 * store writes an item through the media layer, records it through the contents and folders data
 * sources, and hands back the Data object from the app's own list. sql writes rows straight into
 * the app's database, and encrypt builds ciphertext in the safe's layout for files and for Base64
 * text. The tests call unlock in their setUp before any of these.
 */
package com.garrovex.timelock.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.data.TimeLockContentsDataSource;
import com.garrovex.timelock.android.data.TimeLockFoldersDataSource;
import com.garrovex.timelock.android.data.TimeLockMediaFileLayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import meobu.android.base.MeobuFileTools;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared set-up: inline tasks, the passcode, stored items and rows. */
public class TestSupport {

	/**
	 * Built from 12 and 34, the numbers StartTest types and WebServerTest posts as "12:34".
	 */
	public static final String PASSCODE = TimeLockApplication.buildPasscode(12, 34);

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static TimeLockApplication app() {
		return (TimeLockApplication) context();
	}

	/** AsyncTasks run inline; their results arrive when the main looper idles. */
	public static void unlock() {
		// Runnable::run makes each task run on the thread that executes it, so only delivery of
		// its result waits for idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TimeLockApplication.setCachePasscodeFromRestore(PASSCODE);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Encodes a blank RGB image as PNG. The width lets a test recognise the decoded bitmap, as
	 * ViewerTest does with 300.
	 */
	public static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	public static File file(String name, byte[] bytes) throws Exception {
		// An earlier file of the same name in the cache dir is overwritten, and store reuses the
		// name "source" on every call.
		File file = new File(context().getCacheDir(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Stores an item as the safe does and returns it as the loaded tree holds it. */
	public static Data store(byte[] bytes, int type, int folder, long date) throws Exception {
		// paths[0] is the data path, used below to find the stored item in the folder's list.
		String[] paths = TimeLockMediaFileLayer.generateSecretPaths(context(), false);
		TimeLockMediaFileLayer.storeMediaFromFile(file("source", bytes), type, paths, null);
		TimeLockContentsDataSource cds = new TimeLockContentsDataSource(context());
		TimeLockFoldersDataSource fds = new TimeLockFoldersDataSource(context());
		cds.open();
		fds.open();
		// The stored rows are loaded into the app before this item is added to the same data
		// sources.
		app().loadDataIfAny(cds, fds);
		app().addData(paths, type, cds, fds, date, folder);
		cds.close();
		fds.close();
		ArrayList<Data> list = app().getListData(folder);
		// The folder may already hold items from earlier calls, so the new one is picked out by
		// its data path.
		for (Data data : list) {
			if (data.getDataPath().equals(paths[0])) {
				return data;
			}
		}
		throw new AssertionError("not stored");
	}

	/** Runs SQL on the app's database, its tables made first. */
	public static void sql(String sql, Object... args) {
		TimeLockContentsDataSource cds = new TimeLockContentsDataSource(context());
		// Opening and closing the data source creates the database file first. openDatabase with
		// only OPEN_READWRITE fails on a file that does not exist.
		cds.open();
		cds.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("timelock.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// args bind to the ? placeholders in order.
		db.execSQL(sql, args);
		db.close();
	}

	/** The safe's encrypted format; a fixed IV keeps a wrong passcode failing alike on every run. */
	public static byte[] encrypt(byte[] plain, String passcode) throws Exception {
		byte[] body = MeobuFileTools.cipher(Cipher.ENCRYPT_MODE, passcode, new byte[16]).doFinal(plain);
		// The result is 16 zero bytes, matching the fixed IV, followed by the ciphertext.
		byte[] all = new byte[16 + body.length];
		System.arraycopy(body, 0, all, 16, body.length);
		return all;
	}

	public static String encrypt(String text, String passcode) throws Exception {
		// NO_WRAP keeps the Base64 on one line, the form WebServerTest puts into the notes table.
		return android.util.Base64.encodeToString(encrypt(text.getBytes("UTF-8"), passcode), android.util.Base64.NO_WRAP);
	}
}
