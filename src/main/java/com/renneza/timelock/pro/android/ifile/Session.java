/*
 * Per-client state: login and secured flags, last folder, and a filter code from 0 to 2.
 */
package com.renneza.timelock.pro.android.ifile;

public class Session {
	public boolean login;
	public int lastFolder;
	public int filter;
	public boolean secured;
}
