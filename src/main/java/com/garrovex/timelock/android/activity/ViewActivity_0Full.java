/*
 * Full-screen pager viewer for a folder's items. onResume copies the application's list for the
 * "folder" extra into useList, and the adapter builds one page per entry: a zoomable photo loaded
 * through the encrypted scheme, or a video page whose thumbnail click decrypts the file to a temp
 * copy and plays it. The share menu starts a timed slideshow, a delete, a decrypted export to the
 * public gallery, or an e-mail of a decrypted copy. Each long step shows its own non-cancelable
 * dialog and runs in a background task whose result is applied only while that dialog is still
 * showing, so dialogs dismissed in onPause make late results no-ops.
 */
package com.garrovex.timelock.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrovex.timelock.android.R;
import com.garrovex.timelock.android.TimeLockActivity;
import com.garrovex.timelock.android.TimeLockApplication;
import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData.ItemViewDataType;
import com.garrovex.timelock.android.data.TimeLockContentsDataSource;

import common.view.HackyViewPager;
import common.view.PercentAsyncTask;

import java.io.File;
import java.util.ArrayList;

import meobu.android.base.MeobuApplication;
import meobu.android.base.MeobuFileTools;
import meobu.android.base.MeobuSQLiteDataSource;

import uk.co.senab.photoview.PhotoView;

/**
 * Expects an int extra "folder" (ROOT by default) and an optional PARAM_INDEX_KEY start page; page
 * views get their position as view id, which checkNplay relies on to find the playing page.
 */
public class ViewActivity_0Full extends TimeLockActivity {

	private final View.OnClickListener shareClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onShare();
		}
	};

	/**
	 * Used both for the back key and after the last item is deleted, so both exits get the same
	 * fade transition.
	 */
	private void goBack() {
		finish();
		overridePendingTransition(R.anim.hold_fade_in, R.anim.hold_fade_out);
	}

	HackyViewPager pager;
	TimeLockContentsDataSource datasource;

	/**
	 * Key of the page-index extra; onPause writes the current page back under it so onResume
	 * reopens the same page.
	 */
	public static String PARAM_INDEX_KEY = "INDEX_KEY";
	/**
	 * Snapshot copy of the folder's list taken in every onResume; deletes remove from it directly
	 * instead of re-reading the application list.
	 */
	ArrayList<Data> useList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view);

		pager = (HackyViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(listener);
		pager.setAdapter(adapter);

		findViewById(R.id.stopSlideshow).setOnClickListener(slideshowClick);
		findViewById(R.id.share).setOnClickListener(shareClick);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private int getFolder() {
		return getIntent().getIntExtra("folder", TimeLockApplication.ROOT);
	}

	protected int getIndex() {
		return getIntent().getIntExtra(PARAM_INDEX_KEY, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Copying into a new ArrayList lets delete() remove entries locally while the adapter
		// reads from this snapshot.
		useList = new ArrayList<Data>(((TimeLockApplication) getApplication())
				.getListData(getFolder()));

		// An empty folder has nothing to page through, so the viewer closes at once.
		if (useList.isEmpty())
			finish();
		else {
			adapter.notifyDataSetChanged();
			int index = getIndex();
			// Restores the saved page; ViewPager clamps an index past the end, e.g. a stored 7
			// with 5 items lands on page 4.
			pager.setCurrentItem(index);
			updateTitle();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the decrypted copy shared by e-mail stays for the mail app until the viewer closes
		if (lastSharedFile != null)
			new File(lastSharedFile).delete();
	}

	@Override
	protected void onPause() {
		super.onPause();
		onHideLoading();
		// Storing the page in the intent is what lets onResume, which always reads getIndex(),
		// resume on it rather than on the original start index.
		getIntent().putExtra(PARAM_INDEX_KEY, pager.getCurrentItem());

		// Playback is stopped and the reference dropped so a resumed viewer starts from the
		// thumbnail overlay instead of a stale VideoView.
		if (currentVideoView != null) {
			currentVideoView.stopPlayback();
			currentVideoView = null;
		}
		// Dismissing the progress dialogs here makes each task's onPostExecute skip its work,
		// because all of them check the matching is...Showing() first.
		if (isLoadingSaveBackShowing())
			getLoadingSaveBack().dismiss();
		if (isLoadingDeleteShowing())
			getLoadingDelete().dismiss();
		if (isLoadingPlayShowing())
			getLoadingPlay().dismiss();
		if (isLoadingPrepareShowing())
			getLoadingPrepare().dismiss();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void displayMeobuImage(String file, ImageView iv) {
		// Only unencrypted display is done here, and only when the application reports loader
		// support.
		if (((MeobuApplication) getApplication()).supportMeobuImageLoader())
			doDisplayMeobuImage(file, iv, false);
	}

	protected void doDisplayMeobuImage(String file, ImageView iv,
			boolean isEncrypted) {
		if (isEncrypted)
			ImageLoader.getInstance().displayImage(TimeLockApplication.ENCRYPTED_SCHEME + file, iv);
		else
			ImageLoader.getInstance().displayImage("file://" + file, iv);
	}

	/**
	 * Called after an entry is removed; when the removed entry was the last one the index is
	 * pulled back, e.g. 5 items, delete index 4, size becomes 4 and the pager shows index 3.
	 */
	private void resetPager(int index) {
		if (index >= useList.size())
			index--;

		// Re-attach the adapter so all pages are rebuilt
		pager.setAdapter(adapter);
		// The adapter keeps the default getItemPosition, so notifyDataSetChanged alone keeps old
		// pages whose ids are their old positions; re-attaching rebuilds them with fresh ids.
		pager.setCurrentItem(index);
		updateTitle();
	}

	@Override
	protected void onMeobuShakeDetected() {
		// Video is stopped before the base shake handling so it does not keep playing past it.
		if (currentVideoView != null) {
			currentVideoView.stopPlayback();
			currentVideoView = null;
		}
		super.onMeobuShakeDetected();
	}

	@Override
	protected boolean supportMeobuSQLite() {
		return true;
	}

	/**
	 * Created lazily on first use and reused for both deletes and getMeobuDataSource.
	 */
	private TimeLockContentsDataSource getDataSource() {
		if (datasource == null)
			datasource = new TimeLockContentsDataSource(this);
		return datasource;
	}

	@Override
	protected MeobuSQLiteDataSource getMeobuDataSource() {
		return getDataSource();
	}

	/**
	 * Choice 0 starts the slideshow, 1 deletes the current page, 2 saves it to the gallery, and
	 * any other choice e-mails it; onShowLoading is paired with onHideLoading on every choice and
	 * on cancel.
	 */
	private void onShare() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.view_share_title)
				.setItems(R.array.view_share_options,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								onHideLoading();

								if (which == 0)
									slideshow();
								else if (which == 1) {
									// The index is read when the choice is made, so the delete
									// applies to the page visible at that moment.
									delete(pager.getCurrentItem());
								} else if (which == 2) {
									Data data = useList.get(pager
											.getCurrentItem());
									saveBackGallery(data);
								} else {
									Data data = useList.get(pager
											.getCurrentItem());
									sendEmail(data);
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								onHideLoading();
							}
						}).create();
		dialog.show();
		onShowLoading();
	}

	protected void slideshowNeedHideHeader() {
		findViewById(R.id.header).setVisibility(View.GONE);
	}

	/**
	 * Hides the header and shows the stop button, then sets the flag before scheduling so the
	 * first tick sees it true.
	 */
	private void slideshow() {
		slideshowNeedHideHeader();
		findViewById(R.id.stopSlideshow).setVisibility(View.VISIBLE);
		slideshowRun = true;
		slideshowLoop();
	}

	private View.OnClickListener slideshowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			slideshowStop();
		}
	};

	/**
	 * Clearing the flag stops a tick that is already running, and removeCallbacks drops the one
	 * still queued on the pager.
	 */
	private void slideshowStop() {
		slideshowRun = false;
		pager.removeCallbacks(slideshowNext);
		findViewById(R.id.header).setVisibility(View.VISIBLE);
		findViewById(R.id.stopSlideshow).setVisibility(View.GONE);
	}

	private boolean slideshowRun = false;

	private void slideshowLoop() {
		// Ticks are posted on the pager's handler with a 3000 ms delay; each tick reschedules
		// itself while slideshowRun holds.
		pager.postDelayed(slideshowNext, 3000);
	}

	private Runnable slideshowNext = new Runnable() {

		@Override
		public void run() {
			if (slideshowRun) {
				int index = pager.getCurrentItem();
				// Advances one page and wraps to the first after the last, e.g. with 4 pages the
				// order is 0, 1, 2, 3, 0.
				if (index < adapter.getCount() - 1)
					pager.setCurrentItem(index + 1, true);
				else
					pager.setCurrentItem(0, true);
				slideshowLoop();
			}
		}
	};

	/**
	 * Requires mounted external storage; otherwise only an informational dialog is shown and
	 * nothing is written.
	 */
	private void saveBackGallery(final Data data) {
		String state = Environment.getExternalStorageState();
		if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			getLoadingSaveBack().setMessage(
					getString(R.string.view_save_back_processing));
			getLoadingSaveBack().show();
			onShowLoading();

			PercentAsyncTask<Void, Integer> task = new PercentAsyncTask<Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... arg0) {
					// The current time in milliseconds makes the name, so two exports get distinct
					// files, e.g. "timelock" plus the millis plus ".png" for a photo.
					String fileName = "timelock"
							+ System.currentTimeMillis();
					File file;

					if (data.getDataType() == ItemViewDataType.Photo.ordinal()) {
						fileName += ".png";
						file = new File(
								Environment
										.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
								fileName);
					} else {
						fileName += ".mp4";
						file = new File(
								Environment
										.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
								fileName);
					}

					try {
						// If the name already exists the old file is deleted and creation retried;
						// errors here are ignored and the decrypt step below decides success.
						boolean create = file.createNewFile();
						if (!create) {
							file.delete();
							if (!file.createNewFile()) {
								deleteFile(file.getAbsolutePath());
								file.createNewFile();
							}
						}
					} catch (Exception e) {
					}

					try {
						File inputFile = new File(data.getDataPath());
						// Decrypts with the cached passcode and passes this task so copyDecrypt
						// can report progress through it.
						MeobuFileTools.copyDecrypt(inputFile, file,
								TimeLockApplication.cachePasscode(), this);
					} catch (Exception e) {
						// A failed decrypt removes the partial output and returns -1, which
						// onPostExecute turns into the decrypt-failure dialog.
						file.delete();
						return -1;
					}

					try {
						// Both the scan broadcast and MediaScannerConnection are tried, each with
						// its own ignored failure, so the new file is indexed for gallery apps.
						Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(file);
						mediaScanIntent.setData(contentUri);
						sendBroadcast(mediaScanIntent);
					} catch (Exception e) {
					}

					try {
						String paths[] = { file.getAbsolutePath(),
								"file://" + file.getAbsolutePath() };
						MediaScannerConnection.scanFile(
								ViewActivity_0Full.this, paths, null, null);
					} catch (Exception e) {
					}

					return 1;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					// Progress is shown only when the first value is at most 8888 and the dialog
					// is still up; values 1 and 2 are divided by 1024 twice, e.g. 1572864 becomes
					// "1.50", and a negative value prints "?".
					if (values[0] <= 8888 && isLoadingSaveBackShowing()) {
						String message = getString(R.string.view_save_back_processing);
						if (values[1] >= 0 || values[2] >= 0) {
							String s1 = String.format("%.2f", values[1] / 1024f
									/ 1024f);
							String s2 = String.format("%.2f", values[2] / 1024f
									/ 1024f);
							message += "\n" + (values[1] < 0 ? "?" : s1) + "/"
									+ (values[2] < 0 ? "?" : s2);
						}
						getLoadingSaveBack().setMessage(message);
					}
				}

				@Override
				protected void onPostExecute(Integer result) {
					Log.d("meobudebug", "saveBackGallery finish.");
					// If onPause already dismissed the dialog the result is dropped silently,
					// including a failure.
					if (isLoadingSaveBackShowing()) {
						getLoadingSaveBack().dismiss();
						onHideLoading();
						if (result < 0)
							new AlertDialog.Builder(ViewActivity_0Full.this)
									.setNeutralButton(R.string.btn_ok1, null)
									.setMessage(R.string.view_decrypt_fail).create().show();
					}
				}
			};
			executeVoidVoidInteger(task);
		} else
			new AlertDialog.Builder(this)
					.setNeutralButton(R.string.btn_ok1, null)
					.setMessage(R.string.view_saveback_sdcard).create().show();
	}

	/**
	 * Deletes the copy from the previous share before making a new "tmv" temp file in the public
	 * DCIM folder, .png for photos and .mp4 otherwise, and records its path in lastSharedFile.
	 */
	private void prepareSharedFile(int dataType) {
		try {
			if (lastSharedFile != null)
				new File(lastSharedFile).delete();
			File dir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

			File tmpFile;
			if (dataType == ItemViewDataType.Photo.ordinal())
				tmpFile = File.createTempFile("tmv", ".png", dir);
			else
				tmpFile = File.createTempFile("tmv", ".mp4", dir);

			// deleteOnExit only acts when the process exits; onDestroy and the next call here also
			// delete the recorded copy.
			tmpFile.deleteOnExit();
			lastSharedFile = tmpFile.getAbsolutePath();
		} catch (Exception e) {
		}
	}

	/**
	 * Path of the decrypted copy handed to the mail app; it is kept after sending so the receiving
	 * app can still read it.
	 */
	String lastSharedFile;

	private void sendEmail(final Data data) {
		String state = Environment.getExternalStorageState();
		if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			getLoadingPrepare().setMessage(
					getString(R.string.view_email_preparing));
			getLoadingPrepare().show();
			onShowLoading();

			PercentAsyncTask<Void, Integer> task = new PercentAsyncTask<Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... arg0) {
					try {
						prepareSharedFile(data.getDataType());
						// -1 means no shared path was recorded and is reported as an
						// external-storage failure; any exception returns -2 and is reported as a
						// decrypt failure.
						if (lastSharedFile == null)
							return -1;

						// The decrypted copy goes to the shared path so the mail chooser can
						// attach it by file URI.
						MeobuFileTools.copyDecrypt(data.getDataPath(),
								new File(lastSharedFile),
								TimeLockApplication.cachePasscode(), this);
					} catch (Exception e) {
						return -2;
					}

					return 1;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					// Same progress formatting as the gallery export, but applied to the preparing
					// dialog.
					if (values[0] <= 8888 && isLoadingPrepareShowing()) {
						String message = getString(R.string.view_email_preparing);
						if (values[1] >= 0 || values[2] >= 0) {
							String s1 = String.format("%.2f", values[1] / 1024f
									/ 1024f);
							String s2 = String.format("%.2f", values[2] / 1024f
									/ 1024f);
							message += "\n" + (values[1] < 0 ? "?" : s1) + "/"
									+ (values[2] < 0 ? "?" : s2);
						}
						getLoadingPrepare().setMessage(message);
					}
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (isLoadingPrepareShowing()) {
						getLoadingPrepare().dismiss();
						onHideLoading();

						// Any positive result opens a chooser for an RFC 822 send intent carrying
						// the shared file as EXTRA_STREAM and the share text as body.
						if (result > 0) {
							Intent email = new Intent(Intent.ACTION_SEND);
							email.setType("message/rfc822");
							email.putExtra(Intent.EXTRA_TEXT,
									getString(R.string.view_share_email_content));
							File file = new File(lastSharedFile);
							Uri uri = Uri.fromFile(file);
							email.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(Intent.createChooser(email,
									"Send email"));
						} else if (result == -1)
							new AlertDialog.Builder(ViewActivity_0Full.this)
									.setMessage(
											R.string.view_email_prepare_fail_external)
									.setNeutralButton(R.string.btn_ok1, null)
									.create().show();
						else
							new AlertDialog.Builder(ViewActivity_0Full.this)
									.setMessage(R.string.view_decrypt_fail)
									.setNeutralButton(R.string.btn_ok1, null)
									.create().show();

					}
				}
			};
			executeVoidVoidInteger(task);
		} else
			new AlertDialog.Builder(this)
					.setNeutralButton(R.string.btn_ok1, null)
					.setMessage(R.string.view_email_sdcard).create().show();
	}

	/**
	 * Each of the four progress dialogs below is built lazily, cannot be cancelled by the user,
	 * and has an is...Showing() check that is false while it has never been created.
	 */
	private AlertDialog loadingDelete;

	private boolean isLoadingDeleteShowing() {
		return loadingDelete != null && loadingDelete.isShowing();
	}

	private AlertDialog getLoadingDelete() {
		if (loadingDelete == null) {
			loadingDelete = new AlertDialog.Builder(this)
					.setMessage(R.string.view_share_delete_processing)
					.setCancelable(false).create();
		}
		return loadingDelete;
	}

	private AlertDialog loadingSaveBack;

	private boolean isLoadingSaveBackShowing() {
		return loadingSaveBack != null && loadingSaveBack.isShowing();
	}

	private AlertDialog getLoadingSaveBack() {
		if (loadingSaveBack == null) {
			loadingSaveBack = new AlertDialog.Builder(this)
					.setMessage(R.string.view_save_back_processing)
					.setCancelable(false).create();
		}
		return loadingSaveBack;
	}

	private AlertDialog loadingPlay;

	private boolean isLoadingPlayShowing() {
		return loadingPlay != null && loadingPlay.isShowing();
	}

	private AlertDialog getLoadingPlay() {
		if (loadingPlay == null) {
			loadingPlay = new AlertDialog.Builder(this)
					.setMessage(R.string.view_play_preprocessing)
					.setCancelable(false).create();
		}
		return loadingPlay;
	}

	private AlertDialog loadingPrepare;

	private boolean isLoadingPrepareShowing() {
		return loadingPrepare != null && loadingPrepare.isShowing();
	}

	private AlertDialog getLoadingPrepare() {
		if (loadingPrepare == null) {
			loadingPrepare = new AlertDialog.Builder(this)
					.setMessage(R.string.view_email_preparing)
					.setCancelable(false).create();
		}
		return loadingPrepare;
	}

	/**
	 * Removal from the application and data source runs in the background; the local list, pager
	 * and video bookkeeping change only afterwards on the UI thread.
	 */
	private void delete(final int index) {
		getLoadingDelete().show();
		onShowLoading();

		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg0) {
				// Reads the entry by index from useList, so useList must not change until
				// onPostExecute removes it.
				Data data = useList.get(index);

				((TimeLockApplication) getApplication()).removeData(data,
						getDataSource(), getFolder());

				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (isLoadingDeleteShowing()) {
					getLoadingDelete().dismiss();
					onHideLoading();

					if (((TimeLockApplication) getApplication())
							.getSoundDeletion())
						playMeobuSoundPool(5);

					// doInBackground always returns 1 here, so this branch runs whenever the
					// delete dialog is still showing.
					if (result > 0) {
						useList.remove(index);
						adapter.notifyDataSetChanged();

						if (useList.isEmpty())
							goBack();
						else {
							// The playing-video index is shifted to match the new positions, e.g.
							// a video at 3 after deleting index 1 becomes 2, and deleting the
							// playing entry itself stops playback and marks none with -1.
							resetPager(index);

							if (currentVideoIndex > index)
								currentVideoIndex--;
							else if (currentVideoIndex == index) {
								currentVideoIndex = -1;
								if (currentVideoView != null) {
									currentVideoView.stopPlayback();
									currentVideoView = null;
								}
							}
						}
					}
				}
			}
		};
		executeVoidVoidInteger(task);
	}

	private final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// An idle pager means a page has settled, so the "n/total" title is refreshed then.
			if (state == ViewPager.SCROLL_STATE_IDLE)
				updateTitle();
			else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				// Starting a drag stops any video and brings back its thumbnail and play overlay,
				// but keeps currentVideoView set.
				if (currentVideoView != null) {
					getVideoController().hide();
					currentVideoView.stopPlayback();
					setItemViewState(false, currentVideoGroup);
				}
			}
		}
	};

	/**
	 * Shows the 1-based page over the total, e.g. page index 2 of 10 is "3/10", and "0/0" when the
	 * list is missing or empty.
	 */
	private void updateTitle() {
		int total = 0;
		if (useList != null)
			total = useList.size();

		if (total == 0)
			((TextView) findViewById(R.id.title)).setText("0/0");
		else {
			String title = String.format("%d/%d",
					(pager.getCurrentItem() + 1), total);
			((TextView) findViewById(R.id.title)).setText(title);
		}
	}

	MediaController videoController;

	/**
	 * One controller is created lazily and re-anchored to whichever VideoView starts playing.
	 */
	public MediaController getVideoController() {
		if (videoController == null)
			videoController = new MediaController(this);
		return videoController;
	}

	private final PagerAdapter adapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public int getCount() {
			return useList == null ? 0 : useList.size();
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
			Log.d("meobudebug", "");
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Photos get a PhotoView; videos get the inflated video layout, whose clickable
			// overlay starts decrypt-then-play and whose thumbnail loads unencrypted.
			View view = null;

			if (useList != null) {
				Data data = useList.get(position);

				if (data.getDataType() == ItemViewDataType.Photo.ordinal())
					view = instantiateItemPhoto(container, position);
				else if (data.getDataType() == ItemViewDataType.Video.ordinal()) {
					view = LayoutInflater.from(container.getContext()).inflate(
							R.layout.activity_view_video, container, false);
					view.findViewById(R.id.videoClickable).setOnClickListener(
							click);
					ImageView iv = (ImageView) view
							.findViewById(R.id.thumbnail);
					doDisplayMeobuImage(useList.get(position)
							.getDataThumbnail(), iv, false);
				}
				view.setTag(position);
				// The position stored as the view id is how checkNplay finds this page again
				// through pager.findViewById.
				view.setId(position);
				container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);
		}
	};

	/**
	 * Index of the page whose video is playing, or -1 when none; delete() keeps it in step with
	 * list positions.
	 */
	int currentVideoIndex = -1;
	View currentVideoGroup;
	VideoView currentVideoView;

	protected final View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			checkNdecrypt();
		}
	};

	/**
	 * Clicking a video page always decrypts, if needed, and plays the current page with the
	 * progress dialog shown.
	 */
	private void checkNdecrypt() {
		checkNdecrypt(pager.getCurrentItem(), true, true);
	}

	protected void checkNdecrypt(final int index, final boolean isPlayVideo,
			final boolean needMessage) {
		final Data data = useList.get(index);
		// The decrypted path is cached on the Data entry, so only the first play of an item
		// decrypts; later plays go straight to checkNplay.
		if (data.getDataPathDecrypted() == null) {
			if (needMessage) {
				getLoadingPlay().setMessage(
						getString(R.string.view_play_preprocessing));
				getLoadingPlay().show();
				onShowLoading();
			}

			PercentAsyncTask<Void, Integer> task = new PercentAsyncTask<Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... arg0) {
					int result = 0;
					try {
						File tmpFile = File.createTempFile("tmv", null);
						// The path is recorded before copying so a failure midway can delete the
						// partial temp file and clear the path.
						data.setDataPathDecrypted(tmpFile.getAbsolutePath());

						MeobuFileTools.copyDecrypt(data.getDataPath(), tmpFile,
								ViewActivity_0Full.this.getCachePasscode(), this);
					} catch (Exception e) {
						result = -1;
						if (data.getDataPathDecrypted() != null)
							new File(data.getDataPathDecrypted()).delete();
						data.setDataPathDecrypted(null);
					}
					return result;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					if (values[0] <= 8888 && needMessage
							&& isLoadingPlayShowing()) {
						String message = getString(R.string.view_play_preprocessing);
						if (values[1] >= 0 || values[2] >= 0) {
							String s1 = String.format("%.2f", values[1] / 1024f
									/ 1024f);
							String s2 = String.format("%.2f", values[2] / 1024f
									/ 1024f);
							message += "\n" + (values[1] < 0 ? "?" : s1) + "/"
									+ (values[2] < 0 ? "?" : s2);
						}
						getLoadingPlay().setMessage(message);
					}
				}

				@Override
				protected void onPostExecute(Integer result) {
					// With a message the result is applied only while the dialog is still up;
					// without a message it is always applied.
					if ((needMessage && isLoadingPlayShowing())
							|| !needMessage) {
						if (needMessage) {
							getLoadingPlay().dismiss();
							onHideLoading();
						}

						if (result < 0) {
							new AlertDialog.Builder(ViewActivity_0Full.this).setNeutralButton(
									R.string.btn_ok1, null).setMessage(R.string.view_decrypt_fail)
									.create().show();
							// Clearing the path again on failure means the next click retries
							// decryption instead of playing a missing file.
							data.setDataPathDecrypted(null);
						} else if (isPlayVideo)
							checkNplay(index);
					}
				}
			};
			executeVoidVoidInteger(task);

		} else {
			if (isPlayVideo)
				checkNplay(index);
		}
	}

	/**
	 * Links the controller both ways: anchored to and driving the video view, and set on the view
	 * to show on touch.
	 */
	private void tickVideoViewNMediaController(VideoView videoView,
			MediaController mediaController) {
		mediaController.setAnchorView(videoView);
		mediaController.setMediaPlayer(videoView);
		videoView.setMediaController(mediaController);
	}

	/**
	 * Playing hides the thumbnail, play icon and clickable overlay so the VideoView is visible;
	 * stopping shows all three again.
	 */
	private void setItemViewState(boolean isPlaying, View view) {
		if (isPlaying) {
			view.findViewById(R.id.thumbnail).setVisibility(View.GONE);
			view.findViewById(R.id.play).setVisibility(View.GONE);
			view.findViewById(R.id.videoClickable).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
			view.findViewById(R.id.play).setVisibility(View.VISIBLE);
			view.findViewById(R.id.videoClickable).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs the page for index to be instantiated, since its view is looked up by the id set in
	 * instantiateItem; the decrypted path must already be set.
	 */
	protected void checkNplay(int index) {
		Data data = useList.get(index);

		currentVideoIndex = index;
		currentVideoGroup = pager.findViewById(currentVideoIndex);
		currentVideoView = (VideoView) currentVideoGroup
				.findViewById(R.id.video);
		currentVideoView.setVideoPath(data.getDataPathDecrypted());
		setItemViewState(true, currentVideoGroup);
		tickVideoViewNMediaController(currentVideoView, getVideoController());
		currentVideoView.start();
	}

	/**
	 * Photos load straight from the stored encrypted path through the encrypted scheme, so no temp
	 * file is written for them.
	 */
	protected View instantiateItemPhoto(ViewGroup container, int index) {
		PhotoView photoView = new PhotoView(container.getContext());
		doDisplayMeobuImage(useList.get(index).getDataPath(), photoView, true);
		return photoView;
	}

	protected View instantiateItemPdf(ViewGroup container, int index) {
		return null;
	}

	protected View instantiateItemWord(ViewGroup container, int index) {
		return null;
	}

	protected View instantiateItemExcel(ViewGroup container, int index) {
		return null;
	}
}
