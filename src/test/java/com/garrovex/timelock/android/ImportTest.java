/*
 * Drives the safe's add, delete and save flows through Robolectric. Each test starts unlocked at
 * the root folder. pick() plays the add menu and the system's answer, then the test checks the
 * imported items. Each imported item must be stored encrypted under the passcode and must have a
 * thumbnail. The failure test checks the toast or dialog for each way a source can fail. The
 * selection tests long-press a shelf slot to start choosing, then delete or save the chosen items.
 */
package com.garrovex.timelock.android;

import static com.garrovex.timelock.android.TestSupport.app;
import static com.garrovex.timelock.android.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.garrovex.timelock.android.TimeLockApplication.ContentViewData;
import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData.ItemViewDataType;
import com.garrovex.timelock.android.data.TimeLockSettingDataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import meobu.android.base.MeobuFileTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	private SafeActivity safe;

	@Before
	public void setUp() {
		TestSupport.unlock();
		// Folder 0 is the root. Most tests add to it and read back app().getListData(0).
		safe = SafeTest.open(0);
	}

	/** Picks the add menu's option and answers the picker or camera as the system would. */
	private Intent pick(int option, Intent result) {
		// Option indexes follow the add menu's order. This file uses 0 for gallery photos, 1 for
		// videos, 2 for the camera and 3 for the recorder.
		safe.findViewById(R.id.add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		Intent started = shadowOf(safe).getNextStartedActivity();
		// A null result leaves the request unanswered. The camera test relies on this to write the
		// capture file before it replies by itself.
		if (result != null) {
			shadowOf(safe).receiveResult(started, Activity.RESULT_OK, result);
			// idle() runs before the caller checks the list, toast or dialog, so the import's
			// outcome is in place by then.
			idle();
		}
		return started;
	}

	private static Intent picked(Uri... uris) {
		Intent intent = new Intent();
		// The first Uri goes through newRawUri with an empty label and the rest are added as
		// items, the shape a multi-select picker returns. At least one Uri is required, or uris[0]
		// throws.
		ClipData clip = ClipData.newRawUri("", uris[0]);
		for (int i = 1; i < uris.length; i++) {
			clip.addItem(new ClipData.Item(uris[i]));
		}
		intent.setClipData(clip);
		return intent;
	}

	private static void assertStored(Data data, byte[] source) throws Exception {
		byte[] stored = Files.readAllBytes(new File(data.getDataPath()).toPath());
		// Differing bytes show that no plain copy was stored. Decrypting with the passcode must
		// then give back the exact source.
		assertFalse(java.util.Arrays.equals(source, stored));
		File plain = File.createTempFile("plain", null);
		MeobuFileTools.copyDecrypt(data.getDataPath(), plain, TestSupport.PASSCODE, null);
		assertArrayEquals(source, Files.readAllBytes(plain.toPath()));
		assertTrue(new File(data.getDataThumbnail()).length() > 0);
	}

	@Test
	public void photosAndVideosFromTheGalleryAreStoredEncryptedAndShown() throws Exception {
		byte[] photo = TestSupport.png(300, 200);
		// A file Uri, a content Uri from the "files" provider, two flaky content Uris, a
		// media-store row and a video add up to the six items checked below.
		pick(0, picked(Uri.fromFile(TestSupport.file("a.png", photo))));

		TestProvider files = TestProvider.register("files");
		Uri content = Uri.parse("content://files/b");
		files.files.put(content, TestSupport.file("b.png", photo));
		pick(0, picked(content));

		// a source that opens only at the 4th, or the 5th, try leaves no plain copy behind
		File temp = new File(System.getProperty("java.io.tmpdir"));
		// Counts the "mbu"-prefixed temporary files before the flaky imports. The count must be
		// the same afterwards, so each retry removes its own plain copy.
		int copies = temp.list((dir, name) -> name.startsWith("mbu")).length;
		for (int failures = 2; failures <= 3; failures++) {
			Uri flaky = Uri.parse("content://files/flaky" + failures);
			files.files.put(flaky, TestSupport.file("flaky.png", photo));
			files.failures.put(flaky, failures);
			pick(0, picked(flaky));
		}
		assertEquals(copies, temp.list((dir, name) -> name.startsWith("mbu")).length);

		TestProvider media = TestProvider.register("media");
		Uri row = Uri.parse("content://media/external/images/media/7");
		// The row's values follow the projection that MeobuGalleryHandler.queryPhotos asks for:
		// _ID, DATA, then DATE_TAKEN. The path points to a real file so the import can read it.
		media.rows.put(row, new Object[] { 7, TestSupport.file("c.png", photo).getPath(), 1_000_000_000_000L });
		pick(0, picked(row));

		byte[] video = "not really a movie".getBytes();
		pick(1, picked(Uri.fromFile(TestSupport.file("d.mp4", video))));

		ArrayList<Data> list = app().getListData(0);
		assertEquals(6, list.size());
		// The media-store item carries the row's DATE_TAKEN value, not an import time.
		assertEquals("the media store's date", 1_000_000_000_000L, list.get(5).getDataDate());
		for (Data data : list) {
			assertStored(data, data.getDataType() == ItemViewDataType.Video.ordinal() ? video : photo);
		}
		// Adapter position 4 is the first shelf of items: a header at 0, folder rows at 1 and 2,
		// and a day header at 3. Its first item must match the first item in the application's
		// list.
		ContentViewData shelf = (ContentViewData) SafeTest.list(safe).getAdapter().getItem(4);
		assertEquals(list.get(0), shelf.getItems().get(0));
	}

	@Test
	public void importFailuresShowTheirMessages() throws Exception {
		File missing = new File(safe.getCacheDir(), "missing.png");
		// The file does not exist, so a single failure shows the plain not-supported toast.
		pick(0, picked(Uri.fromFile(missing)));
		assertEquals(safe.getString(R.string.safe_add_notsupport), ShadowToast.getTextOfLatestToast());
		pick(0, picked(Uri.fromFile(missing), Uri.fromFile(new File(safe.getCacheDir(), "gone.png"))));
		// With two failures the toast uses the counted message, formatted with 2.
		assertEquals(String.format(safe.getString(R.string.safe_add_notsupport_count), 2), ShadowToast.getTextOfLatestToast());

		// a content Uri that the provider denies: the support dialog, its e-mail carrying the log
		TestProvider.register("files");
		Uri text = Uri.parse("content://files/denied/1");
		// No file is put under this Uri, so the provider cannot serve it. The import then offers
		// the support dialog instead of a toast.
		pick(0, picked(text));
		AlertDialog support = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(safe.getString(R.string.safe_add_notsupport), shadowOf(support).getMessage());
		support.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The started activity wraps the mail intent in EXTRA_INTENT. The mail's EXTRA_STREAM
		// points at the log file, which must name the failed Uri after the marker for item 0.
		Intent mail = shadowOf(safe).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("##########Item.0##########" + text));

		pick(0, picked(Uri.parse("content://com.google.android.apps.docs/x")));
		// This authority gets its own offline message in a dialog.
		assertEquals(safe.getString(R.string.safe_add_google_offline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		pick(0, picked(Uri.parse("content://nobody/x")));
		// An authority with no provider behind it gets the toast that points to a file browser.
		assertEquals(safe.getString(R.string.safe_add_notsupport_filebrowse), ShadowToast.getTextOfLatestToast());
		// None of the failures above stored anything.
		assertTrue(app().getListData(0).isEmpty());
	}

	@Test
	public void cameraCapturesAreImportedAndTheirSourcesDeleted() throws Exception {
		byte[] photo = TestSupport.png(40, 30);
		// Option 2 starts an image capture whose EXTRA_OUTPUT names the file the camera is to
		// fill. The test writes that file and then answers with null data, as a camera may.
		Intent camera = pick(2, null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(shot.toPath(), photo);
		shadowOf(safe).receiveResult(camera, Activity.RESULT_OK, null);
		idle();

		byte[] video = "recorded".getBytes();
		Intent recorder = pick(3, null);
		File clip = new File(((Uri) recorder.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(clip.toPath(), video);
		// The recorder is answered with an empty Intent. Its output is still read from the
		// EXTRA_OUTPUT file.
		shadowOf(safe).receiveResult(recorder, Activity.RESULT_OK, new Intent());
		idle();

		// After import the plain capture files are deleted, leaving only the encrypted copies.
		assertFalse(shot.exists());
		assertFalse(clip.exists());
		ArrayList<Data> list = app().getListData(0);
		assertEquals(2, list.size());
		for (Data data : list) {
			assertStored(data, data.getDataType() == ItemViewDataType.Video.ordinal() ? video : photo);
		}
	}

	@Test
	public void selectedItemsAreDeletedWithTheirFiles() throws Exception {
		// The dates 2000, 1000 and 500 put first, second and kept in that order on the first
		// shelf. Reopening the safe then shows all three.
		Data first = TestSupport.store(TestSupport.png(8, 8), ItemViewDataType.Photo.ordinal(), 0, 2000);
		Data second = TestSupport.store(TestSupport.png(8, 8), ItemViewDataType.Photo.ordinal(), 0, 1000);
		Data kept = TestSupport.store(TestSupport.png(8, 8), ItemViewDataType.Photo.ordinal(), 0, 500);
		safe = SafeTest.open(0);
		// A long press on the first slot starts selection and shows the delete button. A plain
		// click on the second slot adds it, so two items are selected.
		SafeTest.row(safe, 4).findViewById(R.id.img1container).performLongClick();
		assertEquals(android.view.View.VISIBLE, safe.findViewById(R.id.delete).getVisibility());
		SafeTest.row(safe, 4).findViewById(R.id.img2container).performClick();
		safe.findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(safe.getString(R.string.safe_delete_confirm), 2), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, app().getListData(0).size());
		assertEquals(kept, app().getListData(0).get(0));
		for (Data data : new Data[] { first, second }) {
			assertFalse(new File(data.getDataPath()).exists());
			assertFalse(new File(data.getDataThumbnail()).exists());
		}
		assertEquals(kept, ((ContentViewData) SafeTest.list(safe).getAdapter().getItem(4)).getItems().get(0));
		// Cleaning the cache and unlocking again reloads from the database. A count of one
		// therefore shows that the rows were removed and not only the objects in memory.
		app().cleanCache();
		TestSupport.unlock();
		safe = SafeTest.open(0);
		assertEquals("the rows are gone", 1, app().getListData(0).size());
		shadowOf(TimeLockActivity.soundPool).notifyResourceLoaded(R.raw.sound5, true);
		// The deletion's sound must have played once the pool reports it loaded.
		assertTrue(shadowOf(TimeLockActivity.soundPool).wasResourcePlayed(R.raw.sound5));
	}

	@Test
	public void selectedItemsAreSavedDecryptedToTheGallery() throws Exception {
		byte[] photo = TestSupport.png(8, 8);
		byte[] video = "video".getBytes();
		TestSupport.store(photo, ItemViewDataType.Photo.ordinal(), 0, 2000);
		TestSupport.store(video, ItemViewDataType.Video.ordinal(), 0, 1000);
		safe = SafeTest.open(0);
		SafeTest.row(safe, 4).findViewById(R.id.img1container).performLongClick();
		SafeTest.row(safe, 4).findViewById(R.id.img2container).performClick();
		safe.findViewById(R.id.save).performClick();
		idle();
		// External storage is not mounted yet, so saving shows the storage message and writes
		// nothing to Pictures.
		assertEquals(safe.getString(R.string.view_saveback_sdcard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		assertTrue(pictures.list() == null || pictures.list().length == 0);

		// Once storage is mounted, the same selection is saved decrypted: the photo to Pictures
		// and the video to Movies.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SafeTest.row(safe, 4).findViewById(R.id.img1container).performLongClick();
		SafeTest.row(safe, 4).findViewById(R.id.img2container).performClick();
		safe.findViewById(R.id.save).performClick();
		idle();
		assertArrayEquals(photo, Files.readAllBytes(pictures.listFiles()[0].toPath()));
		assertArrayEquals(video, Files.readAllBytes(movies.listFiles()[0].toPath()));
		// The ternary turns a bad file name into a non-null message, so assertNull reports why it
		// failed.
		assertNull(movies.listFiles()[0].getName().endsWith(".mp4") ? null : "a video is saved as .mp4");
	}
}
