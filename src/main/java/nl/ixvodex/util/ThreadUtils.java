package nl.ixvodex.util;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread helpers; the waiting ones throw Interruption, not InterruptedException, when the thread is interrupted.
 */
public class ThreadUtils {

	/**
	 * Throws Interruption, clearing the interrupt flag, when the current thread has been interrupted.
	 */
	public static void checkInterrupted() {
		// Thread.interrupted clears the flag, so catching Interruption leaves the thread
		// uninterrupted.
		if (Thread.interrupted())
			throw new Interruption();
	}

	public static void interrupt(Thread thread) {
		thread.interrupt();
	}

	public static boolean isEventDispatchThread() {
		return EventQueue.isDispatchThread();
	}

	/**
	 * A factory for daemon ExtendedThreads in the group, with the given priority and names namePrefix1, namePrefix2...
	 */
	public static ThreadFactory newExecutorThreadFactory(ExtendedThreadGroup group, int priority, String namePrefix) {
		AtomicInteger count = new AtomicInteger();
		// Each factory has its own counter, so names restart at namePrefix1 for every new factory.
		return runnable -> {
			ExtendedThread thread = new ExtendedThread(group, runnable, namePrefix + count.incrementAndGet());
			// Daemon threads do not keep the JVM alive at exit.
			thread.setDaemon(true);
			thread.setPriority(priority);
			return thread;
		};
	}

	/**
	 * A daemon thread, not yet started.
	 */
	public static Thread newThread(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * Runs the callable on a thread of its own and waits at most until the timeout expires; then that thread is
	 * interrupted and a TimeoutException thrown. Exceptions of the callable are rethrown.
	 */
	public static <T> T runWithinTime(String description, Timeout timeout, Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		// The worker is a daemon, so a callable that ignores interruption after a timeout cannot
		// block JVM exit.
		Thread thread = newThread(task, description);
		thread.start();
		try {
			// EXPIRED has 0 ms remaining, so get(0) throws TimeoutException unless the task has
			// already finished.
			return timeout == Timeout.INFINITE ? task.get() : task.get(timeout.getRemainingMillis(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// Interrupts the worker so it can stop; the exception does not wait for it to end.
			thread.interrupt();
			throw new TimeoutException(description + " did not finish in time");
		} catch (InterruptedException e) {
			// The waiting thread's flag is cleared by the InterruptedException; the worker is
			// interrupted so it does not run on unattended.
			thread.interrupt();
			throw new Interruption();
		} catch (ExecutionException e) {
			// Causes that are Exceptions are rethrown unwrapped; an Error or other Throwable stays
			// wrapped in the ExecutionException.
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw e;
		}
	}

	/**
	 * Sleeps; throws Interruption when the thread is interrupted before or during the sleep.
	 */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is cleared when InterruptedException is thrown and is not set
			// again here.
			throw new Interruption();
		}
	}

	/**
	 * Interrupts the threads and waits until they have ended.
	 */
	public static void stop(Thread[] threads) {
		stopAll(Timeout.INFINITE, threads);
	}

	/**
	 * Interrupts the threads and waits until they have ended or the timeout expires.
	 */
	public static void stop(Timeout timeout, Thread thread1, Thread thread2, Thread thread3) {
		stopAll(timeout, new Thread[]{thread1, thread2, thread3});
	}

	private static void stopAll(Timeout timeout, Thread[] threads) {
		// All threads are interrupted before any join, so they shut down in parallel rather than
		// one after another.
		for (Thread thread : threads)
			thread.interrupt();
		for (Thread thread : threads) {
			// Joining the current thread would never return, so the caller may include its own
			// thread in the list.
			if (thread == Thread.currentThread())
				continue;
			try {
				if (timeout == Timeout.INFINITE)
					thread.join();
				else if (timeout.isTimeLeft())
					thread.join(timeout.getRemainingMillis());
			} catch (InterruptedException e) {
				// Restores the flag cleared by join and gives up waiting for the remaining
				// threads.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
