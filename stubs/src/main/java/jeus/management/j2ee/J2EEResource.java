// Stand-in for the host application server's base of JSR-77 resource MBeans.
package jeus.management.j2ee;

import javax.management.ObjectName;

public abstract class J2EEResource extends J2EEManagedObject {
	protected J2EEResource() {
	}

	protected J2EEResource(ObjectName parentName) {
		super(parentName);
	}
}
