/*
 * Checks the notes, voices and settings screens, each started as the safe starts them. Notes and
 * voices are filled through SQL with TestSupport. The notes rows hold names and contents encrypted
 * under the passcode, and their rows show a name, a newline and a date. Each screen shows its rows
 * and acts on a tap. The settings test flips checkboxes and then opens a SafeActivity to check
 * that those settings take effect there.
 */
package com.garrovex.timelock.android;

import static com.garrovex.timelock.android.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garrovex.timelock.android.TimeLockApplication.FolderItemViewData;
import com.garrovex.timelock.android.TimeLockApplication.FoldersViewData;
import com.garrovex.timelock.android.activity.IFileActivity_1Server;
import com.garrovex.timelock.android.data.TimeLockSettingDataSource;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		TestSupport.unlock();
	}

	/** Started as the safe's goFolder starts it. */
	private static <T extends TimeLockActivity> ListView open(Class<T> screen, int folder) {
		T activity = Robolectric.buildActivity(screen, new Intent().putExtra("folder", folder)).setup().get();
		// Each of these screens puts a single ListView as the root of its content view.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void notesShowTheirDecryptedNameAndDateAndATapShowsTheContent() throws Exception {
		// Both name and content are stored encrypted. The later date, 2000, makes Shopping the
		// first row.
		TestSupport.sql("INSERT INTO notes (name, content, date) VALUES (?, ?, ?)", TestSupport.encrypt("Old", TestSupport.PASSCODE),
				TestSupport.encrypt("first", TestSupport.PASSCODE), 1000);
		TestSupport.sql("INSERT INTO notes (name, content, date) VALUES (?, ?, ?)", TestSupport.encrypt("Shopping", TestSupport.PASSCODE),
				TestSupport.encrypt("milk and tea", TestSupport.PASSCODE), 2000);
		ListView list = open(NotesActivity.class, TimeLockApplication.NOTES);
		assertEquals(2, list.getAdapter().getCount());
		String row = (String) list.getAdapter().getItem(0);
		// After the decrypted name and a newline, something must follow: the note's date.
		assertTrue(row, row.startsWith("Shopping\n") && row.length() > "Shopping\n".length());
		list.performItemClick(null, 0, 0);
		// A tap shows the decrypted content in a dialog.
		assertEquals("milk and tea", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void memosShowNameAndDateAndATapPlaysTheFile() throws Exception {
		File memo = TestSupport.file("memo.3gp", "voice".getBytes());
		// Robolectric's media player needs media info registered for a data source, here 1000 ms
		// long with no preparation delay, before it can be prepared and started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		TestSupport.sql("INSERT INTO voices (name, path, date) VALUES (?, ?, ?)", "Call", memo.getPath(), 1000);
		ListView list = open(VoicesActivity.class, TimeLockApplication.VOICES);
		assertTrue(((String) list.getAdapter().getItem(0)).startsWith("Call\n"));
		list.performItemClick(null, 0, 0);
		VoicesActivity voices = (VoicesActivity) list.getContext();
		// A tap on the row has the screen's own player start the memo's file.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(voices.player).getState());
		assertEquals(DataSource.toDataSource(memo.getPath()), shadowOf(voices.player).getDataSource());
	}

	@Test
	public void settingsAreSavedAtOnceHonouredByTheSafeAndOpenTheWebAccess() {
		Intent intent = new Intent().putExtra("intent_cache_passcode", TestSupport.PASSCODE);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
		// One checkbox per settings key, plus one more child at index keys.length that opens web
		// access.
		assertEquals(TimeLockSettingDataSource.keys.length + 1, layout.getChildCount());
		CheckBox notes = (CheckBox) layout.getChildAt(5);
		assertTrue(notes.isChecked());
		// Each click is saved at once: after clicking child 5, keys[5] already reads false with no
		// save step.
		notes.performClick();
		((CheckBox) layout.getChildAt(1)).performClick();
		assertFalse(app().getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[5]));

		SafeActivity safe = SafeTest.open(0);
		for (FolderItemViewData folder : ((FoldersViewData) SafeTest.list(safe).getAdapter().getItem(1)).getFolderItems()) {
			// With keys[5] off, the notes folder no longer appears among the special folders.
			assertFalse(folder.getDataId() == TimeLockApplication.NOTES);
		}
		safe.findViewById(R.id.add).performClick();
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());

		layout.getChildAt(TimeLockSettingDataSource.keys.length).performClick();
		Intent web = shadowOf(settings).getNextStartedActivity();
		assertEquals(IFileActivity_1Server.class.getName(), web.getComponent().getClassName());
		// The passcode is passed on to the web-access screen in the same extra.
		assertEquals(TestSupport.PASSCODE, web.getStringExtra("intent_cache_passcode"));
	}
}
