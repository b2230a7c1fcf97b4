/*
 * Lists every stored note as its readable name over its date, and shows a note's readable name and
 * content in a dialog when its row is tapped. The base class creates and opens the data source in
 * onResume. The list is rebuilt on each resume. The tap handler indexes the same notes list the
 * rows were built from.
 */
package com.garrovex.timelock.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrovex.timelock.android.data.TimeLockNote;
import com.garrovex.timelock.android.data.TimeLockNotesDataSource;

import java.util.ArrayList;

import meobu.android.base.MeobuSQLiteDataSource;

/**
 * The notes, name and date readable; a tap shows the content.
 */
public class NotesActivity extends TimeLockActivity {

	private TimeLockNotesDataSource datasource;
	private ArrayList<TimeLockNote> notes;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes notes directly because onResume added the rows in the same
				// order as the notes.
				TimeLockNote note = notes.get(position);
				new AlertDialog.Builder(NotesActivity.this)
					.setTitle(note.getNameReadable())
					.setMessage(note.getContentReadable())
					.setNeutralButton(R.string.btn_ok1, null)
					.create()
					.show();
			}
		});
	}

	@Override
	protected void onResume() {
		// super.onResume must run first: through getMeobuDataSource it creates and opens the data
		// source that the next line reads.
		super.onResume();
		notes = datasource.retrieve(0, Integer.MAX_VALUE);
		ArrayList<String> rows = new ArrayList<String>();
		for (TimeLockNote note : notes) {
			// The readable name and content are set from the stored ones with the cached passcode
			// before the row uses them; getCachePasscode gives an empty string when neither the
			// application nor the intent holds one.
			note.setNameReadable(note.getName(), getCachePasscode());
			note.setContentReadable(note.getContent(), getCachePasscode());
			rows.add(note.getNameReadable() + "\n" + note.getDateString());
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected boolean supportMeobuSQLite() {
		return true;
	}

	@Override
	protected MeobuSQLiteDataSource getMeobuDataSource() {
		if (datasource == null) {
			datasource = new TimeLockNotesDataSource(this);
		}
		return datasource;
	}
}
