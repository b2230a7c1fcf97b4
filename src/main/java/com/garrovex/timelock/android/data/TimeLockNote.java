/*
 * Holds one notes row as stored, with name and content still encrypted, plus readable copies
 * filled in later. The two-argument setters decrypt through MeobuFileTools.decryptString with a
 * passcode, while the one-argument setters take text that is already readable. Until a setter
 * runs, or after a failed decryption, the readable getters return an empty string.
 */
package com.garrovex.timelock.android.data;

import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

import meobu.android.base.MeobuFileTools;

/**
 * A note: name and content are stored encrypted; the readable forms are set after decrypting.
 */
public class TimeLockNote {

	private final int id;
	private final String name;
	private final String content;
	private final long date;
	private String nameReadable;
	private String contentReadable;

	public TimeLockNote(int id, String name, String content, long date) {
		this.id = id;
		this.name = name;
		this.content = content;
		this.date = date;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getDateString() {
		// Formatted on each call with the default locale's date and time style.
		return DateFormat.getDateTimeInstance().format(new Date(date));
	}

	public String getNameReadable() {
		return nameReadable == null ? "" : nameReadable;
	}

	public String getContentReadable() {
		return contentReadable == null ? "" : contentReadable;
	}

	public void setNameReadable(String name) {
		nameReadable = name;
	}

	public void setNameReadable(String encrypted, String passcode) {
		nameReadable = decrypt(encrypted, passcode);
	}

	public void setContentReadable(String content) {
		contentReadable = content;
	}

	public void setContentReadable(String encrypted, String passcode) {
		contentReadable = decrypt(encrypted, passcode);
	}

	/**
	 * Any exception, such as a wrong passcode or bad Base64, is logged and turned into null, which
	 * the getters show as an empty string.
	 */
	private static String decrypt(String encrypted, String passcode) {
		try {
			return MeobuFileTools.decryptString(encrypted, passcode);
		} catch (Exception e) {
			Log.w("meobuwarning", "Note decrypt fail: " + e);
			return null;
		}
	}
}
