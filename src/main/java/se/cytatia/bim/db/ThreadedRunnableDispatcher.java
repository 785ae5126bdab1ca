package se.cytatia.bim.db;

/**
 * Runs each dispatched runnable later on a thread of its own, off the caller's thread.
 */
public class ThreadedRunnableDispatcher {

	public void dispatch(Runnable runnable) {
		new Thread(runnable).start();
	}
}
