// Stand-in for the host application server's MBean lookup: finds the MBeans (see
// J2EEManagedObject) of a server, type and name; a null argument does not filter.
package jeus.management;

import java.io.IOException;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JMXUtility {
	public static ObjectName queryJMSResource(MBeanServerConnection connection, String serverName, String j2eeType,
			String jeusType, String name) throws IOException {
		ObjectName[] names = queryMBean(connection, serverName, j2eeType, jeusType, name, null, null);
		return names.length == 0 ? null : names[0];
	}

	public static ObjectName[] queryMBean(MBeanServerConnection connection, String serverName, String j2eeType,
			String jeusType, String name, String parentType, String parentName) throws IOException {
		StringBuilder pattern = new StringBuilder("*:");
		append(pattern, "J2EEServer", serverName);
		append(pattern, "j2eeType", j2eeType);
		append(pattern, "jeusType", jeusType);
		append(pattern, "name", name);
		if (parentType != null)
			append(pattern, parentType, parentName);
		pattern.append('*');
		try {
			Set<ObjectName> names = connection.queryNames(new ObjectName(pattern.toString()), null);
			return names.toArray(new ObjectName[0]);
		} catch (MalformedObjectNameException e) {
			throw new IOException(e);
		}
	}

	private static void append(StringBuilder pattern, String key, String value) {
		if (value == null)
			return;
		boolean plain = true;
		for (char c : value.toCharArray())
			plain &= ",=:\"*?\\\n".indexOf(c) < 0;
		pattern.append(key).append('=').append(plain ? value : ObjectName.quote(value)).append(',');
	}
}
