/*
 * Records, per thread, which connection and session are running a completion callback or a message
 * listener, with -1 meaning none. Callers pair each enter with its exit. The in* checks compare
 * only the current thread's values, so state set on another thread is never seen.
 */
package jeus.jms.client.facility.context;

public class JMSThreadContext {
	/**
	 * Starts at -1 on each thread, so before any enter every check is false.
	 */
	private static final ThreadLocal<Integer> onCompletionConnection = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return -1;
		}
	};

	private static final ThreadLocal<Integer> onCompleteSession = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return -1;
		}
	};
	
	private static final ThreadLocal<Integer> onMessageConnection = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return -1;
		}
	};
	
	private static final ThreadLocal<Integer> onMessageSession = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return -1;
		}
	};
	
	public static void enterOnCompletion(int connectionID, int sessionID) {
		onCompletionConnection.set(connectionID);
		onCompleteSession.set(sessionID);
	}
	
	public static void exitOnCompletion() {
		// Resets to -1 rather than removing the value, so the thread keeps its entries.
		onCompletionConnection.set(-1);
		onCompleteSession.set(-1);
	}
	
	public static boolean inOnCompletion(int connectionID) {
		// An ID of -1 never matches. For example, after enterOnCompletion(3, 7), inOnCompletion(3)
		// is true and inOnCompletion(4) is false.
		return (onCompletionConnection.get() != -1) && (onCompletionConnection.get() == connectionID);
	}
	
	public static boolean inOnCompletion(int connectionID, int sessionID) {
		// Both IDs must match: after enterOnCompletion(3, 7), inOnCompletion(3, 7) is true and
		// inOnCompletion(3, 8) is false.
		return (onCompletionConnection.get() != -1) && (onCompleteSession.get() != -1) &&
			   (onCompletionConnection.get() == connectionID) && (onCompleteSession.get() == sessionID);
	}
	
	public static void enterOnMessage(int connectionID, int sessionID) {
		onMessageConnection.set(connectionID);
		onMessageSession.set(sessionID);
	}
	
	public static void exitOnMessage() {
		onMessageConnection.set(-1);
		onMessageSession.set(-1);
	}
	
	public static boolean inOnMessage(int connectionID) {
		return (onMessageConnection.get() != -1) && (onMessageConnection.get() == connectionID);
	}
	
	public static boolean inOnMessage(int connectionID, int sessionID) {
		// Both IDs must match: after enterOnMessage(3, 7), inOnMessage(3, 7) is true and
		// inOnMessage(3, 8) is false.
		return (onMessageConnection.get() != -1) && (onMessageSession.get() != -1) &&
			   (onMessageConnection.get() == connectionID) && (onMessageSession.get() == sessionID);
	}
	
}
