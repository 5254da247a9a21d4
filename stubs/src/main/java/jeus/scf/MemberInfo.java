/*
 * Stand-in for the host's service-cluster framework: a group member's name and address.
 */
package jeus.scf;

import jeus.net.SocketID;

public class MemberInfo {
	private final String name;
	private final SocketID address;

	public MemberInfo(String name, SocketID address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public SocketID getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return name;
	}
}
