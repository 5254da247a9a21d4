// Stand-in for the host application server's graceful-shutdown support: runs the target's
// @GracefulShutdown methods with the time left and returns what is left afterwards.
package jeus.util.grace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class GracefulnessSupport {
	private GracefulnessSupport() {
	}

	/**
	 * Calls each public method of the target that takes one long and carries @GracefulShutdown,
	 * itself or on the method it overrides. A method that returns a long gives the time left;
	 * otherwise the time spent is taken off (a negative time means no limit and stays as it is).
	 * A method that fails is logged and the next one runs.
	 */
	public static long shutdownGracefully(Object target, long time) {
		for (Method method : target.getClass().getMethods()) {
			if (method.getParameterTypes().length != 1 || method.getParameterTypes()[0] != long.class
					|| !isAnnotated(target.getClass(), method))
				continue;
			long start = System.currentTimeMillis();
			Object result = null;
			try {
				method.setAccessible(true);
				result = method.invoke(target, Long.valueOf(time));
			} catch (InvocationTargetException e) {
				log(target, method, e.getCause());
			} catch (IllegalAccessException e) {
				log(target, method, e);
			}
			if (result instanceof Long)
				time = ((Long) result).longValue();
			else if (time >= 0)
				time = Math.max(0, time - (System.currentTimeMillis() - start));
		}
		return time;
	}

	private static boolean isAnnotated(Class<?> type, Method method) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				if (c.getDeclaredMethod(method.getName(), long.class).isAnnotationPresent(GracefulShutdown.class))
					return true;
			} catch (NoSuchMethodException ignored) {
				// not declared at this level
			}
		}
		return false;
	}

	private static void log(Object target, Method method, Throwable t) {
		Logger.getLogger(GracefulnessSupport.class.getName()).log(Level.WARNING,
				"Graceful shutdown of " + target + " by " + method.getName() + " failed.", t);
	}
}
