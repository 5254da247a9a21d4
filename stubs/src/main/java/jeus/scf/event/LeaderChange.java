/*
 * Stand-in for the host's service-cluster framework: the event of a member that has become the leader.
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class LeaderChange {
	private final MemberInfo concerned;

	public LeaderChange(MemberInfo concerned) {
		this.concerned = concerned;
	}

	public MemberInfo getConcerned() {
		return concerned;
	}
}
