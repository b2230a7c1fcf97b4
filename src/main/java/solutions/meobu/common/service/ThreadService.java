package solutions.meobu.common.service;

/**
 * Runs a loop on its own thread: initLoop(), then loop() while shouldLoop() and not stopped,
 * then releaseLoop().
 */
public abstract class ThreadService {

	private Thread thread;
	private volatile boolean stopped;

	public synchronized void start() {
		stopped = false;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				initLoop();
				while (!stopped && shouldLoop()) {
					loop();
				}
				releaseLoop();
			}
		});
		thread.start();
	}

	public synchronized void stop() {
		stopped = true;
		interuptLoop();
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(5000);
			} catch (InterruptedException e) {}
			thread = null;
		}
	}

	protected void initLoop() {}

	protected boolean shouldLoop() {
		return true;
	}

	protected abstract void loop();

	protected void releaseLoop() {}

	protected void interuptLoop() {}
}
