/*
 * Checks rules that hold below the screens. Decryption must reject a wrong passcode. The node's
 * shelves hold four items and start a new day under its own header. Removing a folder also removes
 * its subfolders, their rows and their files. The gallery lookup must accept only rows that are
 * photos in the media store. The tests call the application, data sources and handlers directly,
 * with no activity except where TestSupport.store needs one.
 */
package com.garrovex.timelock.android;

import static com.garrovex.timelock.android.TestSupport.app;
import static com.garrovex.timelock.android.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.garrovex.timelock.android.TimeLockApplication.ContentViewData;
import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.FoldersViewData;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData.ItemViewDataType;
import com.garrovex.timelock.android.TimeLockApplication.ViewData;
import com.garrovex.timelock.android.data.TimeLockContentsDataSource;
import com.garrovex.timelock.android.data.TimeLockFoldersDataSource;
import com.garrovex.timelock.android.data.TimeLockNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import meobu.android.base.MeobuFileTools;
import meobu.android.base.MeobuGalleryHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void setUp() {
		TestSupport.unlock();
	}

	@Test
	public void decryptionThrowsOnAWrongPasscodeAndReadsNotes() throws Exception {
		File stored = TestSupport.file("stored", TestSupport.encrypt("secret".getBytes(), TestSupport.PASSCODE));
		File out = new File(context().getCacheDir(), "out");
		try {
			// The passcode here is not TestSupport.PASSCODE. Any exception counts as the expected
			// failure, and reaching fail() means something was decrypted.
			MeobuFileTools.copyDecrypt(stored.getPath(), out, "7:8", null);
			fail("a wrong passcode decrypts nothing");
		} catch (Exception expected) {
		}
		MeobuFileTools.copyDecrypt(stored.getPath(), out, TestSupport.PASSCODE, null);
		assertEquals("secret", new String(Files.readAllBytes(out.toPath())));
		// decryptString works on the string form that TestSupport.encrypt returns for a String.
		assertEquals("note", MeobuFileTools.decryptString(TestSupport.encrypt("note", TestSupport.PASSCODE), TestSupport.PASSCODE));
	}

	@Test
	public void shelvesHoldFourAndEachDayStartsItsOwn() {
		TimeLockNode node = new TimeLockNode(1, "n", 0);
		for (int i = 0; i < 5; i++) {
			node.getFolders().add(new TimeLockNode(10 + i, "f" + i, 1));
			// The five items are a few milliseconds apart and share the node's content.
			node.addContent(new Data(i, 0, "p", "t", 1_780_000_000_000L + i, 1));
		}
		// Item 9 has a far older timestamp than items 0 to 4, so it should land under a day of its
		// own.
		node.addContent(new Data(9, 0, "p", "t", 1_700_000_000_000L, 1));
		ArrayList<ViewData> rows = node.getListViewData();
		// Five folders fill one row of four and one row of one.
		assertEquals(4, ((FoldersViewData) rows.get(1)).getCount());
		assertEquals(1, ((FoldersViewData) rows.get(2)).getCount());
		assertEquals(4, ((ContentViewData) rows.get(4)).getCount());
		// The newest item, id 4, leads the first shelf. Id 0 spills onto the one-item shelf at row
		// 5.
		assertEquals("newest first", 4, ((ContentViewData) rows.get(4)).getItems().get(0).getDataId());
		assertEquals(1, ((ContentViewData) rows.get(5)).getCount());
		assertEquals(9, ((ContentViewData) rows.get(7)).getItems().get(0).getDataId());
		// Eight rows: two folder rows and three shelves account for five, and the rows at 0, 3 and
		// 6 are left to the headers.
		assertEquals(8, rows.size());
	}

	@Test
	public void removingAFolderRemovesItsItemsAndSubFolders() throws Exception {
		TimeLockContentsDataSource cds = new TimeLockContentsDataSource(context());
		TimeLockFoldersDataSource fds = new TimeLockFoldersDataSource(context());
		cds.open();
		fds.open();
		app().loadDataIfAny(cds, fds);
		app().addFolder("outer", 0, fds);
		// retrieveAll is read by position, which assumes folders come back in the order they were
		// inserted.
		int outer = fds.retrieveAll().get(0).getId();
		app().addFolder("inner", outer, fds);
		int inner = fds.retrieveAll().get(1).getId();
		// The item is placed in inner, so removing outer has to reach two levels down.
		Data data = TestSupport.store(TestSupport.png(4, 4), ItemViewDataType.Photo.ordinal(), inner, 1);
		cds.open();
		fds.open();
		app().removeFolder(outer, fds, cds);
		// inner is gone from the tree and every folder and content row is deleted. The stored file
		// is deleted as well.
		assertNull(app().getNode(inner));
		assertEquals(0, fds.retrieveAll().size());
		assertEquals(0, cds.retrieveAll().size());
		assertFalse(new File(data.getDataPath()).exists());
		// The root keeps five folders once outer is gone.
		assertEquals(5, app().getNode(0).getFolders().size());
	}

	@Test
	public void onlyMediaStorePhotosResolveAsGalleryItems() {
		TestProvider media = TestProvider.register("media");
		Uri photo = Uri.parse("content://media/external/images/media/3");
		media.rows.put(photo, new Object[] { 3, "/sdcard/DCIM/a.jpg", 5L });
		// The row's DATA column becomes the item's path.
		assertEquals("/sdcard/DCIM/a.jpg", MeobuGalleryHandler.queryPhotos(context(), new Uri[] { photo })[0].path);
		// One Uri without a row makes the whole result null, not a partial array. This happens
		// because moveToFirst fails for the second Uri.
		assertNull(MeobuGalleryHandler.queryPhotos(context(), new Uri[] { photo, Uri.parse("content://media/external/images/media/4") }));
		// The authority is right but the path has no "/images/", so the check fails before any
		// query.
		assertNull(MeobuGalleryHandler.queryPhotos(context(), new Uri[] { Uri.parse("content://media/external/video/media/3") }));
		assertEquals(5L, MeobuGalleryHandler.queryMediaDate(context(), photo));
		// No provider answers this authority. query gives null, so the date falls back to 0.
		assertEquals(0L, MeobuGalleryHandler.queryMediaDate(context(), Uri.parse("content://nobody/1")));
	}
}
