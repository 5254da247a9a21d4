package jeus.jms.common;

/**
 * Base for components that keep their life cycle state and move it only along allowed
 * transitions. A component starts in SHUTDOWN. A state check that fails throws
 * IllegalStateException.
 */
public abstract class BaseLifeCycle {

	/**
	 * The order matters for checkMinState: every state from INITIALIZING on counts as at least
	 * INITIALIZING, and so on.
	 */
	public enum State {
		FAILED, SHUTDOWN, SHUTTING_DOWN, INITIALIZING, INITIALIZED, STARTING, STARTED
	}

	private volatile State state = State.SHUTDOWN;

	public State getState() {
		return state;
	}

	protected boolean isState(State expected) {
		return state == expected;
	}

	protected synchronized void commitState(State expected, State next) {
		commitState(new State[] { expected }, next);
	}

	protected synchronized void commitState(State[] expected, State next) {
		checkState(expected);
		state = next;
	}

	protected void checkState(State... expected) {
		State current = state;
		for (State s : expected) {
			if (s == current)
				return;
		}
		throw new IllegalStateException(getClass().getSimpleName() + " is " + current);
	}

	protected void checkMinState(State min) {
		State current = state;
		if (current.ordinal() < min.ordinal())
			throw new IllegalStateException(getClass().getSimpleName() + " is " + current);
	}
}
