/*
 * Builds one check box per key of TimeLockSettingDataSource.keys, labelled from the
 * setting_options string array at the same index and checked from the stored value, and writes
 * each change straight back to the application's settings. A final button opens the web access
 * screen, handing it the cached passcode through an intent extra.
 */
package com.garrovex.timelock.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garrovex.timelock.android.activity.IFileActivity_1Server;
import com.garrovex.timelock.android.data.TimeLockSettingDataSource;

/**
 * A check box per setting, saved at once, and the way to the web access screen.
 */
public class SettingActivity extends TimeLockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TimeLockApplication app = (TimeLockApplication) getApplication();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String[] labels = getResources().getStringArray(R.array.setting_options);
		// keys and setting_options are matched by index, so the array needs at least as many
		// labels as there are keys or labels[i] throws.
		for (int i = 0; i < TimeLockSettingDataSource.keys.length; i++) {
			final String key = TimeLockSettingDataSource.keys[i];
			CheckBox box = new CheckBox(this);
			box.setText(labels[i]);
			box.setChecked(app.getMeobuSettingsBoolean(key));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// The application's override also marks the folder tree as unloaded, so the
					// shown special folders follow the new value at the next load.
					app.setMeobuSettingsBoolean(key, checked);
				}
			});
			layout.addView(box);
		}
		Button web = new Button(this);
		web.setText(R.string.setting_web_access);
		web.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, IFileActivity_1Server.class);
				// The web screen's getCachePasscode falls back to this extra when the application
				// holds no passcode.
				intent.putExtra("intent_cache_passcode", getCachePasscode());
				startActivity(intent);
			}
		});
		layout.addView(web);
		setContentView(layout);
	}
}
