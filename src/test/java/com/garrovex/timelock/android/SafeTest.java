/*
 * Exercises the safe's main screen through Robolectric against a database that has one user
 * folder, "Trips", under the root. It checks row layout: a header, special folders and then user
 * folders, then a header and a shelf for each day, newest first. It also checks taps, long
 * presses, the add menu per folder, back and shake, and keeping the passcode across saved state.
 * open, list and row are shared with ImportTest and ScreensTest.
 */
package com.garrovex.timelock.android;

import static com.garrovex.timelock.android.TestSupport.app;
import static com.garrovex.timelock.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrovex.timelock.android.TimeLockApplication.ContentViewData;
import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.FolderItemViewData;
import com.garrovex.timelock.android.TimeLockApplication.FoldersViewData;
import com.garrovex.timelock.android.TimeLockApplication.HeaderViewData;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData.ItemViewDataType;
import com.garrovex.timelock.android.data.TimeLockNode;
import com.garrovex.timelock.android.data.TimeLockSettingDataSource;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SafeTest {

	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * A fixed timestamp. Items one DAY apart from it fall on different days.
	 */
	private static final long NOW = 1_780_000_000_000L;

	@Before
	public void setUp() {
		TestSupport.unlock();
		// Folder 0 is the root, so Trips is a top-level user folder.
		TestSupport.sql("INSERT INTO folders (name, parent) VALUES (?, ?)", "Trips", 0);
	}

	static SafeActivity open(int folder) {
		// setup() runs the activity through create, start and resume. The intent's "folder" extra
		// chooses which folder is shown.
		SafeActivity safe = Robolectric.buildActivity(SafeActivity.class, new Intent().putExtra("folder", folder)).setup().get();
		idle();
		return safe;
	}

	static ListView list(SafeActivity safe) {
		return (ListView) safe.findViewById(R.id.list);
	}

	static View row(SafeActivity safe, int position) {
		// Passing no convertView builds and fills a fresh row, so the views checked match the
		// adapter's current data.
		return list(safe).getAdapter().getView(position, null, list(safe));
	}

	private static int folderId(String name) {
		// Searches the application's folder map by name. It returns -1 when no folder has that
		// name, which the rename test relies on.
		for (TimeLockNode node : app().getHashNodeForSafeActivityFolderName().values()) {
			if (name.equals(node.getName())) {
				return node.getId();
			}
		}
		return -1;
	}

	@Test
	public void rootShowsDisplayedSpecialFoldersAndUserFoldersThenItemsByDay() throws Exception {
		// keys[7] is turned off before the safe opens, so the folder rows take the layout checked
		// below.
		app().setMeobuSettingsBoolean(TimeLockSettingDataSource.keys[7], false);
		Data older = TestSupport.store(TestSupport.png(8, 8), ItemViewDataType.Photo.ordinal(), 0, NOW - DAY);
		Data newer = TestSupport.store(TestSupport.png(8, 8), ItemViewDataType.Photo.ordinal(), 0, NOW);
		SafeActivity safe = open(0);

		ListView list = list(safe);
		assertTrue(list.getAdapter().getItem(0) instanceof HeaderViewData);
		ArrayList<Integer> folders = new ArrayList<Integer>();
		for (int i = 1; i <= 2; i++) {
			for (FolderItemViewData item : ((FoldersViewData) list.getAdapter().getItem(i)).getFolderItems()) {
				folders.add(item.getDataId());
			}
		}
		// Rows 1 and 2 together list the four special folder ids in this order, then Trips.
		assertEquals("[2147483647, 2147483646, 2147483645, 2147483644, " + folderId("Trips") + "]", folders.toString());
		assertEquals("Trips", ((TextView) row(safe, 2).findViewById(R.id.txt1)).getText().toString());
		// Slots in the special row keep their title view invisible. Trips, in row 2, shows its
		// name.
		assertEquals(View.INVISIBLE, row(safe, 1).findViewById(R.id.txt1).getVisibility());
		// newest day first, each day under its own header
		assertTrue(list.getAdapter().getItem(3) instanceof HeaderViewData);
		assertEquals(newer, ((ContentViewData) list.getAdapter().getItem(4)).getItems().get(0));
		assertTrue(list.getAdapter().getItem(5) instanceof HeaderViewData);
		assertEquals(older, ((ContentViewData) list.getAdapter().getItem(6)).getItems().get(0));
		// Each image slot is tagged with its item's id. A click handler can read the tag to find
		// which item was tapped.
		assertEquals(newer.getDataId(), row(safe, 4).findViewById(R.id.img1container).getTag());
	}

	@Test
	public void foldersShowTheirTitlesAndTheIntruderFolderHidesAdd() {
		open(0);
		SafeActivity trips = open(folderId("Trips"));
		assertEquals("Trips", ((TextView) trips.findViewById(R.id.title)).getText().toString());
		// The intruder folder hides the add button and uses its own title. SECURED and ATTACHMENTS
		// are also checked for their titles.
		SafeActivity intruder = open(TimeLockApplication.INTRUDER);
		assertEquals(View.GONE, intruder.findViewById(R.id.add).getVisibility());
		assertEquals(intruder.getString(R.string.safe_folder_spy_title), ((TextView) intruder.findViewById(R.id.title)).getText());
		assertEquals(intruder.getString(R.string.safe_folder_secured_title),
				((TextView) open(TimeLockApplication.SECURED).findViewById(R.id.title)).getText());
		assertEquals(intruder.getString(R.string.attachment_folder),
				((TextView) open(TimeLockApplication.ATTACHMENTS).findViewById(R.id.title)).getText());
	}

	@Test
	public void tapsOpenFoldersNotesVoicesAndItems() throws Exception {
		TestSupport.store(TestSupport.png(8, 8), ItemViewDataType.Photo.ordinal(), 0, NOW);
		Data second = TestSupport.store(TestSupport.png(8, 8), ItemViewDataType.Photo.ordinal(), 0, NOW - 1000);
		SafeActivity safe = open(0);
		View specials = row(safe, 1);
		String[] expected = { SafeActivity.class.getName(), NotesActivity.class.getName(), VoicesActivity.class.getName() };
		int[] ids = { TimeLockApplication.SECURED, TimeLockApplication.NOTES, TimeLockApplication.VOICES };
		for (int i = 0; i < 3; i++) {
			// The three slots of the special row open SECURED in another SafeActivity, the notes
			// screen and the voices screen. Each screen receives its folder id in the "folder"
			// extra.
			specials.findViewById(new int[] { R.id.img1container, R.id.img2container, R.id.img3container }[i]).performClick();
			Intent intent = shadowOf(safe).getNextStartedActivity();
			assertEquals(expected[i], intent.getComponent().getClassName());
			assertEquals(ids[i], intent.getIntExtra("folder", 0));
		}
		row(safe, 4).findViewById(R.id.img2container).performClick();
		Intent view = shadowOf(safe).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
		// The second slot of the first shelf passes index 1 to ViewActivity, the tapped item's
		// place in the folder's list.
		assertEquals(1, view.getIntExtra(ViewActivity.PARAM_INDEX_KEY, -1));
		assertEquals(second.getDataId(), (int) (Integer) row(safe, 4).findViewById(R.id.img2container).getTag());
	}

	private static void answer(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void folderButtonAddMenuAndLongPressCreateAndRenameFolders() {
		SafeActivity safe = open(0);
		safe.findViewById(R.id.folder).performClick();
		answer("Pets");
		int pets = folderId("Pets");
		// A folder made from the folder button at the root gets parent 0. It then appears in the
		// third slot of row 2.
		assertEquals(0, app().getNode(pets).getParent());
		assertEquals("Pets", ((TextView) row(safe, 2).findViewById(R.id.txt3)).getText().toString());

		SafeActivity inPets = open(pets);
		inPets.findViewById(R.id.add).performClick();
		// Inside a user folder the add menu has five options. Option 4 makes a folder whose parent
		// is the current folder.
		assertEquals(5, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		answer("Cats");
		assertEquals(pets, app().getNode(folderId("Cats")).getParent());

		// A long press on a user folder's slot asks for a new name and renames that node in place,
		// so the old name no longer resolves.
		row(safe, 2).findViewById(R.id.img3container).performLongClick();
		answer("Dogs");
		assertEquals("Dogs", app().getNode(pets).getName());
		assertEquals(-1, folderId("Pets"));

		open(TimeLockApplication.INTRUDER).findViewById(R.id.add).performClick();
		// The intruder folder offers four options. Turning off keys[1] also brings the root's menu
		// down to four.
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
		app().setMeobuSettingsBoolean(TimeLockSettingDataSource.keys[1], false);
		safe.findViewById(R.id.add).performClick();
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
		// a long press on a special folder renames nothing
		assertFalse(row(safe, 1).findViewById(R.id.img1container).performLongClick());
	}

	@Test
	public void settingsButtonOpensSettingsWithThePasscode() {
		SafeActivity safe = open(0);
		safe.findViewById(R.id.setting).performClick();
		Intent intent = shadowOf(safe).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		// The passcode travels to the settings screen in the "intent_cache_passcode" extra.
		assertEquals(TestSupport.PASSCODE, intent.getStringExtra("intent_cache_passcode"));
	}

	@Test
	public void backOrShakeAtTheRootCleansTheCacheAndInAFolderGoesUp() {
		SafeActivity folder = open(folderId("Trips"));
		folder.onBackPressed();
		// Back in a folder finishes only that screen and keeps the cached passcode.
		assertTrue(folder.isFinishing());
		assertEquals(TestSupport.PASSCODE, TimeLockApplication.cachePasscode());

		SafeActivity root = open(0);
		root.onBackPressed();
		assertTrue(root.isFinishing());
		// Back at the root clears the passcode and the loaded tree, then plays its sound once the
		// pool has loaded it.
		assertNull(TimeLockApplication.cachePasscode());
		assertNull(app().getNode(0));
		shadowOf(TimeLockActivity.soundPool).notifyResourceLoaded(R.raw.sound6, true);
		assertTrue(shadowOf(TimeLockActivity.soundPool).wasResourcePlayed(R.raw.sound6));

		TestSupport.unlock();
		// With keys[0] off and the pool cleared, the pool must stay null after the shake. This
		// shows the shake plays no sound in that case.
		app().setMeobuSettingsBoolean(TimeLockSettingDataSource.keys[0], false);
		TimeLockActivity.soundPool = null;
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		SafeActivity shaken = open(0);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 9, 9, 9.8f }).build());
		// A reading of 9, 9 and 9.8 is below the shake threshold and leaves the safe open.
		assertFalse("a light move is no shake", shaken.isFinishing());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 30, 9, 9.8f }).build());
		assertTrue(shaken.isFinishing());
		assertNull(TimeLockApplication.cachePasscode());
		assertNull("its sound is off", TimeLockActivity.soundPool);
	}

	@Test
	public void thePasscodeSurvivesASavedAndRestoredState() {
		ActivityController<SafeActivity> first = Robolectric.buildActivity(SafeActivity.class).setup();
		Bundle state = new Bundle();
		first.saveInstanceState(state);
		// Clearing the cached passcode makes the restore the only way it can come back.
		TimeLockApplication.setCachePasscodeFromRestore(null);
		Robolectric.buildActivity(SafeActivity.class).setup(state);
		assertEquals(TestSupport.PASSCODE, TimeLockApplication.cachePasscode());
	}
}
