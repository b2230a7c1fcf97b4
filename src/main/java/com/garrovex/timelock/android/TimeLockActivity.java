/*
 * Base activity shared by the app's screens, offering hooks that subclasses override. When
 * supportMeobuSQLite returns true, a data source is opened in onResume and closed in onPause.
 * Shake detection finishes the screen unless overridden. Other hooks are background task runners,
 * a shared sound pool, and gallery picking or camera capture, whose results are routed by request
 * code to typed callbacks. The passcode comes from the application's cache, falling back to an
 * intent extra.
 */
package com.garrovex.timelock.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import meobu.android.base.MeobuGalleryHandler;
import meobu.android.base.MeobuGalleryHandler.MeobuGalleryItem;
import meobu.android.base.MeobuSQLiteDataSource;

/**
 * The base of every screen: the cached passcode, the SQLite, shake, loading, sound and task
 * hooks, and picking or capturing photos and videos.
 */
public class TimeLockActivity extends Activity {

	/**
	 * Request codes tell onActivityResult which pick or capture a result belongs to.
	 */
	static final int REQUEST_PHOTOS = 1;
	static final int REQUEST_VIDEOS = 2;
	static final int REQUEST_CAPTURE_PHOTO = 3;
	static final int REQUEST_CAPTURE_VIDEO = 4;
	/** A reading this many times the earth's gravity is a shake. */
	private static final float SHAKE_GRAVITY = 2.5f;

	/**
	 * Static, so one SoundPool of two streams is shared by all screens and created on first use.
	 */
	static SoundPool soundPool;
	private boolean loadingShown;
	/**
	 * Time in milliseconds of the last shake that counted, for the one-second gap.
	 */
	private long lastShake;
	/**
	 * The temporary file the camera is asked to write into; read back when the capture result
	 * arrives.
	 */
	private File captureFile;

	/**
	 * Uses the application's cached passcode, or the intent_cache_passcode extra when that is null
	 * or empty; returns an empty string rather than null when neither is set.
	 */
	public String getCachePasscode() {
		String passcode = TimeLockApplication.cachePasscode();
		if (passcode == null || passcode.length() <= 0) {
			passcode = getIntent().getStringExtra("intent_cache_passcode");
		}
		return passcode == null ? "" : passcode;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opens the subclass's data source, if any, before the shake listener starts.
		resumeMeobuSQLite();
		if (supportMeobuShakeDetection()) {
			SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Devices without an accelerometer get no shake detection.
			if (accelerometer != null) {
				sensors.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the data source and unregisters the shake listener, whether or not it was
		// registered.
		pauseMeobuSQLite();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(shakeListener);
	}

	/**
	 * A subclass returning true must also return a non-null data source from getMeobuDataSource,
	 * since resume and pause call open and close on it.
	 */
	protected boolean supportMeobuSQLite() {
		return false;
	}

	protected MeobuSQLiteDataSource getMeobuDataSource() {
		return null;
	}

	protected void resumeMeobuSQLite() {
		if (supportMeobuSQLite()) {
			getMeobuDataSource().open();
		}
	}

	protected void pauseMeobuSQLite() {
		if (supportMeobuSQLite()) {
			getMeobuDataSource().close();
		}
	}

	protected boolean supportMeobuShakeDetection() {
		return false;
	}

	/**
	 * The default reaction to a shake is to close this screen.
	 */
	protected void onMeobuShakeDetected() {
		finish();
	}

	private final SensorEventListener shakeListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			// Magnitude of the acceleration in units of earth gravity: a reading of (20, 15, 0)
			// m/s² has magnitude 25, about 2.55, above 2.5 and so a shake; a phone at rest reads
			// about 1.
			float gravity = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			long now = System.currentTimeMillis();
			// one shake gives several strong readings: one second passes before the next counts
			if (gravity > SHAKE_GRAVITY && !loadingShown && now - lastShake > 1000) {
				lastShake = now;
				onMeobuShakeDetected();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};

	/** While loading shows, shake detection is held. */
	protected void onShowLoading() {
		loadingShown = true;
	}

	protected void onHideLoading() {
		loadingShown = false;
	}

	protected void executeVoid(AsyncTask<Void, ?, ?> task) {
		// Runs on the shared thread pool, so tasks may run in parallel instead of one after
		// another as AsyncTask.execute does.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void executeVoidVoidInteger(AsyncTask<Void, ?, Integer> task) {
		executeVoid(task);
	}

	protected void executeVoidVoidBoolean(AsyncTask<Void, ?, Boolean> task) {
		executeVoid(task);
	}

	protected int getViewTag(View view) {
		// The tag must be an Integer; a null tag throws NullPointerException on unboxing.
		return (Integer) view.getTag();
	}

	/** Plays sound n of the app's list, res/raw/sound<n>. */
	protected void playMeobuSoundPool(int n) {
		// getIdentifier returns 0 when no such raw resource exists, and then nothing plays.
		int sound = getResources().getIdentifier("sound" + n, "raw", getPackageName());
		if (sound == 0) {
			return;
		}
		if (soundPool == null) {
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int id, int status) {
					if (status == 0) {
						pool.play(id, 1, 1, 0, 0, 1);
					}
				}
			});
		}
		// Each call loads the resource again; the listener plays it once at full volume when
		// loading reports status 0.
		soundPool.load(this, sound, 1);
	}

	protected void displayMeobuImage(String file, ImageView view) {
		ImageLoader.getInstance().displayImage("file://" + file, view);
	}

	public boolean supportMeobuGalleryDeleteAfterPicking() {
		return false;
	}

	protected void startMeobuGalleryPhotosPick() {
		startPick("image/*", REQUEST_PHOTOS);
	}

	protected void startMeobuGalleryVideosPick() {
		startPick("video/*", REQUEST_VIDEOS);
	}

	protected void startMeobuCameraPhotoCapture() {
		startCapture(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", REQUEST_CAPTURE_PHOTO);
	}

	protected void startMeobuCameraVideoCapture() {
		startCapture(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", REQUEST_CAPTURE_VIDEO);
	}

	private void startPick(String type, int request) {
		// EXTRA_ALLOW_MULTIPLE lets the picker return several items, which then come back as
		// ClipData.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(type).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(intent, request);
	}

	private void startCapture(String action, String suffix, int request) {
		try {
			File dir = getExternalCacheDir();
			// Prefers the external cache directory and falls back to the internal one when it is
			// unavailable; any failure here is logged and no camera starts.
			captureFile = File.createTempFile("capture", suffix, dir != null ? dir : getCacheDir());
			startActivityForResult(new Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile)), request);
		} catch (Exception e) {
			Log.w("meobuwarning", "Capture fail: " + e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results reach no callback.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CAPTURE_PHOTO) {
			onMeobuCameraPhotoCaptured(captureFile);
		} else if (requestCode == REQUEST_CAPTURE_VIDEO) {
			// A video recorder may return its own Uri; only without one is the prepared file
			// reported.
			if (data != null && data.getData() != null) {
				onMeobuCameraVideoCaptured(data.getData());
			} else {
				onMeobuCameraVideoCaptured(captureFile);
			}
		} else if (data != null && (requestCode == REQUEST_PHOTOS || requestCode == REQUEST_VIDEOS)) {
			Uri[] uris;
			ClipData clip = data.getClipData();
			// Several picks arrive as ClipData and a single one as getData; when neither is
			// present nothing is reported.
			if (clip != null) {
				uris = new Uri[clip.getItemCount()];
				for (int i = 0; i < uris.length; i++) {
					uris[i] = clip.getItemAt(i).getUri();
				}
			} else if (data.getData() != null) {
				uris = new Uri[] { data.getData() };
			} else {
				return;
			}
			File[] files = new File[uris.length];
			for (int i = 0; i < uris.length && files != null; i++) {
				files[i] = "file".equals(uris[i].getScheme()) ? new File(uris[i].getPath()) : null;
				if (files[i] == null) {
					files = null;
				}
			}
			// Photos go first as gallery query items, else as files when all were file Uris, else
			// as raw Uris; videos skip the query and go as files or Uris.
			MeobuGalleryItem[] items = requestCode == REQUEST_PHOTOS ? MeobuGalleryHandler.queryPhotos(this, uris) : null;
			if (items != null) {
				onMeobuGalleryPhotosPicked(items);
			} else if (requestCode == REQUEST_PHOTOS && files != null) {
				onMeobuGalleryPhotosPicked(files);
			} else if (requestCode == REQUEST_PHOTOS) {
				onMeobuGalleryPhotosPicked(uris);
			} else if (files != null) {
				onMeobuGalleryVideosPicked(files);
			} else {
				onMeobuGalleryVideosPicked(uris);
			}
		}
	}

	protected void onMeobuGalleryPhotosPicked(Uri[] uri) {}

	protected void onMeobuGalleryPhotosPicked(File[] file) {}

	protected void onMeobuGalleryPhotosPicked(MeobuGalleryItem[] item) {}

	protected void onMeobuGalleryVideosPicked(Uri[] uri) {}

	protected void onMeobuGalleryVideosPicked(File[] file) {}

	protected void onMeobuCameraPhotoCaptured(File file) {}

	protected void onMeobuCameraVideoCaptured(File file) {}

	protected void onMeobuCameraVideoCaptured(Uri uri) {}
}
