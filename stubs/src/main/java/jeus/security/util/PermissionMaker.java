// Stand-in for the host application server's permission factory.
package jeus.security.util;

import jeus.security.resource.ResourcePermission;

public class PermissionMaker {
	public static ResourcePermission makeResourcePermission(String name, String action) {
		return new ResourcePermission(name, action);
	}
}
