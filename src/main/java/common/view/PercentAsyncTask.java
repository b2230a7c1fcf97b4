package common.view;

import android.os.AsyncTask;

/**
 * Publishes {percent, bytesDone, bytesTotal}; a negative byte count is unknown.
 */
public abstract class PercentAsyncTask<Params, Result> extends AsyncTask<Params, Integer, Result> {

	public void doPublishProgressFull(int done, int total) {
		publishProgress(percent(done, total), done, total);
	}

	protected static int percent(int done, int total) {
		return total > 0 && done >= 0 ? (int) (100L * done / total) : 0;
	}
}
