/*
 * Lists every stored voice memo as its name over its date and plays a memo with MediaPlayer when
 * its row is tapped. The data source comes from the base class's onResume, and the list is rebuilt
 * on each resume. At most one player exists; it is released on pause or before the next memo
 * starts.
 */
package com.garrovex.timelock.android;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrovex.timelock.android.data.TimeLockVoice;
import com.garrovex.timelock.android.data.TimeLockVoicesDataSource;

import java.util.ArrayList;

import meobu.android.base.MeobuSQLiteDataSource;

/**
 * The voice memos, name and date; a tap plays the memo.
 */
public class VoicesActivity extends TimeLockActivity {

	private TimeLockVoicesDataSource datasource;
	private ArrayList<TimeLockVoice> voices;
	private ListView list;
	MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows were built from voices in order, so the position indexes it directly.
				play(voices.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		// super.onResume first creates and opens the data source read below.
		super.onResume();
		voices = datasource.retrieve(0, Integer.MAX_VALUE);
		ArrayList<String> rows = new ArrayList<String>();
		for (TimeLockVoice voice : voices) {
			rows.add(voice.getName() + "\n" + voice.getDateString());
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops and releases any playing memo.
		stop();
	}

	private void play(TimeLockVoice voice) {
		// Releasing the previous player first keeps one memo playing at a time.
		stop();
		player = new MediaPlayer();
		try {
			player.setDataSource(voice.getPath());
			// prepare blocks until the file is ready. A bad path or format lands in the catch, and
			// the unstarted player is kept until the next stop.
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.w("meobuwarning", "Play fail: " + voice.getPath(), e);
		}
	}

	private void stop() {
		if (player != null) {
			// A released player cannot be reused, so the field is cleared.
			player.release();
			player = null;
		}
	}

	@Override
	protected boolean supportMeobuSQLite() {
		return true;
	}

	@Override
	protected MeobuSQLiteDataSource getMeobuDataSource() {
		if (datasource == null) {
			datasource = new TimeLockVoicesDataSource(this);
		}
		return datasource;
	}
}
