// Stand-in for the host application server's message bundles: one code space for every message
// catalogue. Each catalogue's int fields get unique codes; their _MSG texts and _LEVELs are kept
// under those codes.
package jeus.util.message;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public final class JeusMessageBundles {
	private static final List<String> texts = new ArrayList<String>();
	private static final List<Level> levels = new ArrayList<Level>();
	private static final Set<Class<?>> registered = new HashSet<Class<?>>();

	static {
		// code 0 is what an unregistered field holds
		texts.add(null);
		levels.add(null);
	}

	private JeusMessageBundles() {
	}

	/**
	 * Numbers each public static non-final int field of the catalogue that has a String field of
	 * the same name with _MSG appended, once per class.
	 */
	public static synchronized void register(Class<?> catalogue) {
		if (!registered.add(catalogue))
			return;
		try {
			for (Field field : catalogue.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (field.getType() != int.class || !Modifier.isStatic(mod) || Modifier.isFinal(mod))
					continue;
				Object text = staticValue(catalogue, field.getName() + "_MSG");
				if (!(text instanceof String))
					continue;
				Object level = staticValue(catalogue, field.getName() + "_LEVEL");
				field.setAccessible(true);
				field.setInt(null, texts.size());
				texts.add((String) text);
				levels.add(level instanceof Level ? (Level) level : null);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object staticValue(Class<?> catalogue, String name) throws IllegalAccessException {
		try {
			Field field = catalogue.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	public static synchronized Level getLevel(int code) {
		return code > 0 && code < levels.size() ? levels.get(code) : null;
	}

	/**
	 * The text of the code with each {n} replaced by String.valueOf(args[n]). Placeholders
	 * without an argument stay as they are; single quotes are plain characters.
	 */
	public static String getMessage(int code, Object... args) {
		String text;
		synchronized (JeusMessageBundles.class) {
			text = code > 0 && code < texts.size() ? texts.get(code) : null;
		}
		if (text == null)
			return "message " + code;
		if (args == null || args.length == 0)
			return text;
		StringBuilder b = new StringBuilder(text.length() + 32);
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = text.indexOf('}', i);
			if (c == '{' && end > i + 1 && isDigits(text, i + 1, end)) {
				int n = Integer.parseInt(text.substring(i + 1, end));
				if (n < args.length) {
					b.append(String.valueOf(args[n]));
					i = end + 1;
					continue;
				}
			}
			b.append(c);
			i++;
		}
		return b.toString();
	}

	private static boolean isDigits(String s, int from, int to) {
		if (to - from > 3)
			return false;
		for (int i = from; i < to; i++) {
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}
}
