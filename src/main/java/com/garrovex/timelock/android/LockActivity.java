/*
 * Reads two whole numbers from the screen's fields, joins them into the cached passcode and opens
 * the safe at its root folder when the unlock button is tapped.
 */
package com.garrovex.timelock.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The start: the two numbers of the passcode open the safe's root.
 */
public class LockActivity extends TimeLockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlock();
			}
		});
	}

	private void unlock() {
		int first, second;
		try {
			// Empty, non-numeric or out-of-int-range text throws NumberFormatException, and the
			// tap then does nothing: no passcode is cached and no screen opens.
			first = Integer.parseInt(((TextView) findViewById(R.id.first)).getText().toString());
			second = Integer.parseInt(((TextView) findViewById(R.id.second)).getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		// Entering 12 and 7 caches "12:7" in the application before the safe opens, where
		// getCachePasscode reads it.
		TimeLockApplication.setCachePasscodeFromRestore(TimeLockApplication.buildPasscode(first, second));
		startActivity(new Intent(this, SafeActivity.class).putExtra("folder", TimeLockApplication.ROOT));
	}
}
