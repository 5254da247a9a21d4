// Stand-in for the host application server's per-thread execution context, which a container
// pushes for the thread that runs a component. No container runs here, so the stack stays empty
// unless a caller pushes one.
package jeus.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class ExecutionContext {
	private static final ThreadLocal<Deque<ExecutionContext>> stack = new ThreadLocal<Deque<ExecutionContext>>() {
		@Override
		protected Deque<ExecutionContext> initialValue() {
			return new ArrayDeque<ExecutionContext>();
		}
	};

	private final Map<String, Object> values = new HashMap<String, Object>();

	public static ExecutionContext pop() {
		return stack.get().pollFirst();
	}

	public static void push(ExecutionContext context) {
		stack.get().addFirst(context);
	}

	public Object get(String key) {
		return values.get(key);
	}
}
