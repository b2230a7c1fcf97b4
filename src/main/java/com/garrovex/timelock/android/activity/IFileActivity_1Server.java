/*
 * Runs a small HTTP server while this screen is in the foreground and shows the address to open.
 * On each resume, the base class's onResume opens four data sources (contents, folders, notes,
 * voices). Then a fresh SimpleWebServer starts, with one handler registered for every path; the
 * handler gets this activity and can reach the data sources through the public getters. Each pause
 * stops the server before the data sources close.
 */
package com.garrovex.timelock.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.garrovex.timelock.android.R;
import com.garrovex.timelock.android.TimeLockActivity;
import com.garrovex.timelock.android.data.TimeLockContentsDataSource;
import com.garrovex.timelock.android.data.TimeLockFoldersDataSource;
import com.garrovex.timelock.android.data.TimeLockNotesDataSource;
import com.garrovex.timelock.android.data.TimeLockVoicesDataSource;
import com.renneza.timelock.pro.android.ifile.SimpleWebServer;
import com.renneza.timelock.pro.android.ifile.TimeLockRequestHandler;
import com.renneza.timelock.pro.android.ifile.Utility;

import meobu.android.base.MeobuSQLiteDataSource;

import org.apache.http.protocol.HttpRequestHandler;

/**
 * Shows the safe to a browser on the same Wi-Fi while this screen is in front.
 */
public class IFileActivity_1Server extends TimeLockActivity {

	private TimeLockContentsDataSource datasource;
	private TimeLockFoldersDataSource datasourceFolder;
	private TimeLockNotesDataSource datasourceNotes;
	private TimeLockVoicesDataSource datasourceVoices;
	private SimpleWebServer server;
	private TextView address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		address = new TextView(this);
		setContentView(address);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new server on each resume; the one from the last pause was stopped and dropped.
		server = new SimpleWebServer();
		// The pattern "*" sends every request path to the one handler.
		server.initHandlers(new String[] { "*" }, new HttpRequestHandler[] { new TimeLockRequestHandler(this) });
		server.start();
		// The shown address is the device's local IP with port 1234.
		address.setText(getString(R.string.ifile_address, "http://" + Utility.getLocalIpAddress() + ":1234/"));
	}

	@Override
	protected void onPause() {
		// Stopping before super.onPause means no request is handled after the data sources close.
		server.stop();
		server = null;
		super.onPause();
	}

	@Override
	protected boolean supportMeobuSQLite() {
		return true;
	}

	@Override
	protected MeobuSQLiteDataSource getMeobuDataSource() {
		return getDataSource();
	}

	@Override
	protected void resumeMeobuSQLite() {
		// The base call opens the contents source from getMeobuDataSource; the other three open
		// here.
		super.resumeMeobuSQLite();
		getDataSourceFolder().open();
		getDataSourceNotes().open();
		getDataSourceVoices().open();
	}

	@Override
	protected void pauseMeobuSQLite() {
		super.pauseMeobuSQLite();
		getDataSourceFolder().close();
		getDataSourceNotes().close();
		getDataSourceVoices().close();
	}

	public TimeLockContentsDataSource getDataSource() {
		// Created on first use and kept for the activity's life; the other three getters do the
		// same.
		if (datasource == null) {
			datasource = new TimeLockContentsDataSource(this);
		}
		return datasource;
	}

	public TimeLockFoldersDataSource getDataSourceFolder() {
		if (datasourceFolder == null) {
			datasourceFolder = new TimeLockFoldersDataSource(this);
		}
		return datasourceFolder;
	}

	public TimeLockNotesDataSource getDataSourceNotes() {
		if (datasourceNotes == null) {
			datasourceNotes = new TimeLockNotesDataSource(this);
		}
		return datasourceNotes;
	}

	public TimeLockVoicesDataSource getDataSourceVoices() {
		if (datasourceVoices == null) {
			datasourceVoices = new TimeLockVoicesDataSource(this);
		}
		return datasourceVoices;
	}
}
