/*
 * Exercises ViewActivity over the root folder, which holds one stored PNG and one stored video. It
 * covers paging, the page title, video playback from a decrypted copy, the decrypt-failure dialog,
 * and every share-menu entry. The share entries are slideshow, save, mail and delete. Each test
 * starts a viewer through view(), which keeps its controller in a static field so a test can
 * finish the lifecycle and check what destroy removes.
 */
package com.garrovex.timelock.android;

import static com.garrovex.timelock.android.TestSupport.app;
import static com.garrovex.timelock.android.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData.ItemViewDataType;

import common.view.HackyViewPager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/**
	 * Holds the plain bytes of the stored photo, compared later with the saved and attached
	 * copies.
	 */
	private byte[] photo;
	private final byte[] video = "a video".getBytes();
	/**
	 * Kept so a test can rewrite the video's encrypted file and clear its decrypted path.
	 */
	private Data videoData;
	/**
	 * The field is static because view() is static. Each call to view() replaces it.
	 */
	private static ActivityController<ViewActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.unlock();
		photo = TestSupport.png(300, 200);
		// The photo has date 2000 and the video 1000. The tests expect the photo at index 0 and
		// the video at index 1.
		TestSupport.store(photo, ItemViewDataType.Photo.ordinal(), 0, 2000);
		videoData = TestSupport.store(video, ItemViewDataType.Video.ordinal(), 0, 1000);
	}

	/** Started as SafeActivity starts it. */
	private static ViewActivity view(int index) {
		// Folder 0 is the root, where setUp stored both items.
		Intent intent = new Intent().putExtra(ViewActivity.PARAM_INDEX_KEY, index).putExtra("folder", 0);
		controller = Robolectric.buildActivity(ViewActivity.class, intent).setup();
		// Idling delivers the AsyncTask results that the inline executor posted to the main
		// looper.
		idle();
		return controller.get();
	}

	private static String title(ViewActivity viewer) {
		return ((TextView) viewer.findViewById(R.id.title)).getText().toString();
	}

	/** The image loader decodes on its own threads. */
	private static void waitFor(ImageView view) throws InterruptedException {
		// Polls up to 200 times at 20 ms, about four seconds, idling each time. On timeout it
		// returns quietly, and the next assertion reports the failure.
		for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	@Test
	public void swipingShowsTheDecryptedPhotoAndTheVideosThumbnail() throws Exception {
		ViewActivity viewer = view(0);
		assertEquals("1/2", title(viewer));
		HackyViewPager pager = (HackyViewPager) viewer.findViewById(R.id.pager);
		// Pages are found by an id equal to their position: 0 is the photo and 1 the video.
		PhotoView photoView = (PhotoView) pager.findViewById(0);
		waitFor(photoView);
		// A width of 300 matches the PNG stored in setUp, so this bitmap was decoded from the
		// decrypted item.
		assertEquals(300, ((BitmapDrawable) photoView.getDrawable()).getBitmap().getWidth());

		ImageView thumbnail = (ImageView) pager.findViewById(1).findViewById(R.id.thumbnail);
		waitFor(thumbnail);
		assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
		// A second viewer started at index 1 shows that the title is the position plus one over
		// the item count.
		assertEquals("2/2", title(view(1)));
	}

	@Test
	public void aVideoPlaysFromADecryptedCopyAndAWrongPasscodeFails() throws Exception {
		ViewActivity viewer = view(1);
		View page = ((HackyViewPager) viewer.findViewById(R.id.pager)).findViewById(1);
		page.findViewById(R.id.videoClickable).performClick();
		idle();
		// The shadow records the path handed to the VideoView.
		String path = shadowOf((VideoView) page.findViewById(R.id.video)).getVideoPath();
		assertEquals(videoData.getDataPathDecrypted(), path);
		// The decrypted copy holds the plain bytes, and the play button is hidden once playback
		// starts.
		assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));
		assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());

		// an item encrypted under another passcode
		Files.write(new File(videoData.getDataPath()).toPath(), TestSupport.encrypt(video, "7:8"));
		videoData.setDataPathDecrypted(null);
		page.findViewById(R.id.videoClickable).performClick();
		idle();
		assertEquals(viewer.getString(R.string.view_decrypt_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Opens the share menu and clicks an entry by position. These tests use 0 for slideshow, 1 for
	 * delete, 2 for save and 3 for mail.
	 */
	private static void share(ViewActivity viewer, int option) {
		viewer.findViewById(R.id.share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		idle();
	}

	@Test
	public void shareMenuRunsTheSlideshowSavesMailsAndDeletes() throws Exception {
		ViewActivity viewer = view(0);
		HackyViewPager pager = (HackyViewPager) viewer.findViewById(R.id.pager);
		share(viewer, 0);
		assertEquals(View.GONE, viewer.findViewById(R.id.header).getVisibility());
		// Each three-second idle advances the slideshow by one page. With two items, the second
		// step wraps from 1 back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, pager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("wraps", 0, pager.getCurrentItem());
		viewer.findViewById(R.id.stopSlideshow).performClick();
		// After the stop, six seconds pass with no page change and the header visible again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.header).getVisibility());

		share(viewer, 2);
		// While external storage is unmounted, saving only shows this message. After mounting, the
		// photo lands in the public Pictures folder with its original bytes.
		assertEquals(viewer.getString(R.string.view_saveback_sdcard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		share(viewer, 2);
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertArrayEquals(photo, Files.readAllBytes(saved[0].toPath()));

		share(viewer, 3);
		// Mail starts a chooser whose wrapped intent carries, as EXTRA_STREAM, a decrypted copy of
		// the photo.
		Intent mail = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertArrayEquals(photo, Files.readAllBytes(attached.toPath()));

		// Deleting from two items leaves one and updates the title to "1/1". Deleting the last one
		// empties the folder and finishes the viewer.
		share(viewer, 1);
		assertEquals(1, app().getListData(0).size());
		assertEquals("1/1", title(viewer));
		share(viewer, 1);
		assertTrue(app().getListData(0).isEmpty());
		assertTrue(viewer.isFinishing());
		// The decrypted attachment outlives finish() and is gone only after destroy.
		assertTrue(attached.exists());
		controller.pause().stop().destroy();
		assertFalse("the decrypted attachment goes with the viewer", attached.exists());
	}
}
