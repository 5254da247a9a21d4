/*
 * Stand-in for the host's service-cluster framework: the event of a member that has left the group.
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Leave {
	private final MemberInfo concerned;

	public Leave(MemberInfo concerned) {
		this.concerned = concerned;
	}

	public MemberInfo getConcerned() {
		return concerned;
	}
}
