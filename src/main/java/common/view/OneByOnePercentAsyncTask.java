package common.view;

/**
 * Works through total items one by one and publishes {percent, index, total, bytesDone, bytesTotal}.
 */
public abstract class OneByOnePercentAsyncTask<Params, Result> extends PercentAsyncTask<Params, Result> {

	protected int total, index;

	@Override
	public void doPublishProgressFull(int done, int bytesTotal) {
		publishProgress(percent(done, bytesTotal), index, total, done, bytesTotal);
	}
}
