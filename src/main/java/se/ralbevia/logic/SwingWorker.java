package se.ralbevia.logic;

/**
 * Runs construct() on a thread of its own, so the window stays live while it works.
 */
public abstract class SwingWorker {

	public abstract Object construct();

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				construct();
			}
		}).start();
	}
}
