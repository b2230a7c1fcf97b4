package com.garrovex.timelock.android.data;

/**
 * The settings' keys, each a persistent boolean of the application.
 */
public class TimeLockSettingDataSource {

	public static final String[] keys = {
		"sound_safe",
		"folder_create",
		"sound_deletion",
		"external_store",
		"display_secured",
		"display_notes",
		"display_voices",
		"display_intruder",
		"secured_folder_password"
	};
}
