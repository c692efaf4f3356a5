package nl.ixvodex.util;

/**
 * A named thread group for the ExtendedThreads that ThreadUtils.newExecutorThreadFactory creates.
 */
public class ExtendedThreadGroup extends ThreadGroup {

	/**
	 * The parent group is the group of the thread that creates this one.
	 */
	public ExtendedThreadGroup(String name) {
		super(name);
	}
}
