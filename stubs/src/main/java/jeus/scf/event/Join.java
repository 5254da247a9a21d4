/*
 * Stand-in for the host's service-cluster framework: the event of a member that has joined.
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Join {
	private final MemberInfo concerned;

	public Join(MemberInfo concerned) {
		this.concerned = concerned;
	}

	public MemberInfo getConcerned() {
		return concerned;
	}
}
