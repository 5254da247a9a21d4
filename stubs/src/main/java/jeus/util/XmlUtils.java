// Stand-in for the host application server's helper that fills the unset values of a
// configuration bean with their defaults (what the bean's getter answers while unset).
package jeus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class XmlUtils {
	public static void fillDefault(Object bean) {
		for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive())
					continue;
				String suffix = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
				try {
					field.setAccessible(true);
					if (field.get(bean) != null)
						continue;
					Method getter;
					try {
						getter = type.getMethod("get" + suffix);
					} catch (NoSuchMethodException e) {
						getter = type.getMethod("is" + suffix);
					}
					Object value = getter.invoke(bean);
					if (value != null && field.getType().isInstance(value))
						field.set(bean, value);
				} catch (ReflectiveOperationException ignored) {
					// no getter: nothing to fill
				}
			}
		}
	}
}
