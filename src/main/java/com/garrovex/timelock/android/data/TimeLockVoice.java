/*
 * Holds one voices row: its id, name, audio file path and date in milliseconds, which is formatted
 * on demand in the default locale.
 */
package com.garrovex.timelock.android.data;

import java.text.DateFormat;
import java.util.Date;

/**
 * A voice memo: its name, date and audio file.
 */
public class TimeLockVoice {

	private final int id;
	private final String name;
	private final String path;
	private final long date;

	public TimeLockVoice(int id, String name, String path, long date) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.date = date;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getDateString() {
		return DateFormat.getDateTimeInstance().format(new Date(date));
	}
}
