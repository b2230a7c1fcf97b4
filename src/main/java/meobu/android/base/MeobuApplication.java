/*
 * Base application whose subclasses opt in through hooks: supportMeobuImageLoader turns on the
 * image loader setup in onCreate, createMeobuImageDownloader supplies its downloader, and
 * getMeobuSettingsDefault gives each boolean setting's default. All settings live in the private
 * shared preferences file meobu_settings.
 */
package meobu.android.base;

import android.app.Application;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The base application: persistent boolean settings, and the image loader when supported.
 */
public class MeobuApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The loader is initialised once at application start, and only when a subclass returns
		// true.
		if (supportMeobuImageLoader()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
					.imageDownloader(createMeobuImageDownloader()).build());
		}
	}

	public boolean supportMeobuImageLoader() {
		return false;
	}

	protected BaseImageDownloader createMeobuImageDownloader() {
		return new BaseImageDownloader(this);
	}

	public boolean getMeobuSettingsBoolean(String key) {
		// A key that has never been written reads as the subclass default, which is false here.
		return settings().getBoolean(key, getMeobuSettingsDefault(key));
	}

	public void setMeobuSettingsBoolean(String key, boolean value) {
		// apply updates the in-memory value at once and writes to disk in the background.
		settings().edit().putBoolean(key, value).apply();
	}

	protected boolean getMeobuSettingsDefault(String key) {
		return false;
	}

	private SharedPreferences settings() {
		return getSharedPreferences("meobu_settings", MODE_PRIVATE);
	}
}
