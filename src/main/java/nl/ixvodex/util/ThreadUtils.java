package nl.ixvodex.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {

	public static void checkInterrupted() {
		throw new UnsupportedOperationException("GAP");
	}

	public static void interrupt(Thread p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean isEventDispatchThread() {
		throw new UnsupportedOperationException("GAP");
	}

	public static ThreadFactory newExecutorThreadFactory(ExtendedThreadGroup p0, int p1, String p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static Thread newThread(Runnable p0, String p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static <T> T runWithinTime(String p0, Timeout p1, Callable<T> p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void sleep(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void stop(Thread[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void stop(Timeout p0, Thread p1, Thread p2, Thread p3) {
		throw new UnsupportedOperationException("GAP");
	}
}
