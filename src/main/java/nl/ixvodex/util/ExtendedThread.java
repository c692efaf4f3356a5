package nl.ixvodex.util;

/**
 * A pool thread that is registered while it runs a task for the library, so that it is known to be busy.
 */
public class ExtendedThread extends Thread {

	/**
	 * Changed only by the thread itself, so ++ and -- need no locking; volatile makes the count
	 * visible to other threads.
	 */
	private volatile int registrations = 0;

	ExtendedThread(ExtendedThreadGroup group, Runnable runnable, String name) {
		super(group, runnable, name);
	}

	/**
	 * Marks this thread busy until the matching unregister; calls may nest. Only the thread itself may call it.
	 */
	public void register() {
		checkCurrentThread();
		registrations++;
	}

	public void unregister() {
		checkCurrentThread();
		// Keeps the count from going negative on an unmatched call.
		if (registrations == 0)
			throw new IllegalStateException("unregister without register");
		registrations--;
	}

	private void checkCurrentThread() {
		if (Thread.currentThread() != this)
			throw new IllegalStateException("Only " + getName() + " can register itself");
	}
}
