/*
 * Stand-in for the host's service-cluster framework: the event of a member that has been updated.
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Update {
	private final MemberInfo concerned;

	public Update(MemberInfo concerned) {
		this.concerned = concerned;
	}

	public MemberInfo getConcerned() {
		return concerned;
	}
}
