// Stand-in for the host application server's base of JSR-77 managed objects: registers the
// object as an MBean of the platform MBeanServer under
// <parent's domain>:j2eeType=<type>,jeusType=<type>,name=<name>,<parent keys>. Each key of
// parentKeyMap takes the parent's value of that key, or the parent's name when the key is the
// parent's own type (so a child of server s1 gets J2EEServer=s1).
package jeus.management.j2ee;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.ObjectName;

public abstract class J2EEManagedObject {
	public static final String DEFAULT_DOMAIN = "jeus";

	protected ObjectName parentName;
	protected ObjectName objectName;
	protected String myName;
	protected String myNameString;
	protected String permissionName;

	protected J2EEManagedObject() {
	}

	protected J2EEManagedObject(ObjectName parentName) {
		this.parentName = parentName;
	}

	public ObjectName createMBean(String name, String j2eeType, ObjectName parent, String[] parentKeyMap, String jeusType)
			throws InstanceAlreadyExistsException {
		Hashtable<String, String> keys = new Hashtable<String, String>();
		keys.put("j2eeType", j2eeType);
		keys.put("jeusType", jeusType);
		keys.put("name", quote(name));
		if (parent != null && parentKeyMap != null) {
			for (String key : parentKeyMap) {
				String value = parent.getKeyProperty(key);
				if (value == null && (key.equals(parent.getKeyProperty("jeusType")) || key.equals(parent.getKeyProperty("j2eeType"))))
					value = parent.getKeyProperty("name");
				if (value != null)
					keys.put(key, value);
			}
		}
		try {
			objectName = new ObjectName(parent == null ? DEFAULT_DOMAIN : parent.getDomain(), keys);
			parentName = parent;
			myName = objectName.toString();
			myNameString = name;
			makePermissions();
			ManagementFactory.getPlatformMBeanServer().registerMBean(this, objectName);
		} catch (InstanceAlreadyExistsException e) {
			throw e;
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
		return objectName;
	}

	public ObjectName getObjectName() {
		return objectName;
	}

	public void destroyMBean() {
		try {
			if (objectName != null && ManagementFactory.getPlatformMBeanServer().isRegistered(objectName))
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
		} catch (JMException ignored) {
			// already gone
		}
	}

	protected String initPermissionName() {
		return "jeus.management." + myNameString;
	}

	protected void makePermissions() {
		permissionName = initPermissionName();
	}

	private static String quote(String value) {
		for (char c : value.toCharArray()) {
			if (",=:\"*?\\\n".indexOf(c) >= 0)
				return ObjectName.quote(value);
		}
		return value;
	}
}
