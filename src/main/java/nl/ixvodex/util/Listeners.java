package nl.ixvodex.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of listeners, each registered for an owner so the owner can remove all its
 * listeners at once. fire() calls them in the order they were added.
 */
public class Listeners<T> {

	private final CopyOnWriteArrayList<Registration<T>> registrations = new CopyOnWriteArrayList<>();

	public Listeners() {
	}

	/**
	 * The same listener may be added more than once; it is then called once per registration.
	 */
	public void add(Object owner, Listener<T> listener) {
		registrations.add(new Registration<>(owner, listener));
	}

	/**
	 * Adds a listener that is its own owner, so remove(listener) removes it.
	 */
	public void add(Listener<T> listener) {
		add(listener, listener);
	}

	public void fire(T event) {
		// Iterates over a snapshot, so listeners added or removed during fire do not change this
		// round.
		for (Registration<T> registration : registrations) {
			registration.listener.onEvent(event);
		}
	}

	public boolean isEmpty() {
		return registrations.isEmpty();
	}

	/**
	 * Removes every listener added for the owner (compared by identity).
	 */
	public void remove(Object owner) {
		// By identity, so an owner with an equals method only removes its own registrations.
		registrations.removeIf(registration -> registration.owner == owner);
	}

	private static final class Registration<T> {
		final Object owner;
		final Listener<T> listener;

		Registration(Object owner, Listener<T> listener) {
			this.owner = owner;
			this.listener = listener;
		}
	}
}
