// Stand-in for the host application server's configuration query: a dotted path of bean
// properties read through their getters (lists come back live), where a step
// "{? prop == 'value' }" picks the first item of a list whose property has that value. For
// example "servers.server.{? name == 's1' }.jmsEngine". A missing step gives null.
package jeus.server.config;

import java.lang.reflect.Method;
import java.util.List;

public class Utils {
	public static Object read(Object root, String query) {
		Object current = root;
		int i = 0;
		while (current != null && i < query.length()) {
			int end;
			if (query.charAt(i) == '{') {
				end = query.indexOf('}', i);
				String[] condition = query.substring(i + 2, end).split("==", 2);
				String property = condition[0].trim();
				String value = condition[1].trim();
				value = value.substring(1, value.length() - 1);
				Object found = null;
				for (Object item : (List<?>) current) {
					if (value.equals(String.valueOf(property(item, property)))) {
						found = item;
						break;
					}
				}
				current = found;
				end++;
			} else {
				end = query.indexOf('.', i);
				if (end < 0)
					end = query.length();
				current = property(current, query.substring(i, end).trim());
			}
			i = end + 1;
		}
		return current;
	}

	private static Object property(Object bean, String name) {
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		try {
			Method getter;
			try {
				getter = bean.getClass().getMethod("get" + suffix);
			} catch (NoSuchMethodException e) {
				getter = bean.getClass().getMethod("is" + suffix);
			}
			return getter.invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no property " + name + " in " + bean.getClass().getName(), e);
		}
	}
}
