// Stand-in for the host application server's permission on a named resource and action.
package jeus.security.resource;

import java.security.BasicPermission;

public class ResourcePermission extends BasicPermission {
	private static final long serialVersionUID = 1L;

	private final String action;

	public ResourcePermission(String name, String action) {
		super(name);
		this.action = action;
	}

	@Override
	public String getActions() {
		return action;
	}
}
