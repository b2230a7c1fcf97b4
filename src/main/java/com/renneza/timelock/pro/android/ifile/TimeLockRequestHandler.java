/*
 * Concrete handler that passes the activity to APIRequestHandler and adds nothing of its own.
 */
package com.renneza.timelock.pro.android.ifile;

import com.garrovex.timelock.android.TimeLockActivity;

public class TimeLockRequestHandler extends APIRequestHandler {
	public TimeLockRequestHandler(final TimeLockActivity activity) {
		super(activity);
	}
}
