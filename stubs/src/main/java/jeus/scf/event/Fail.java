/*
 * Stand-in for the host's service-cluster framework: the event of a member that has failed.
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Fail {
	private final MemberInfo concerned;

	public Fail(MemberInfo concerned) {
		this.concerned = concerned;
	}

	public MemberInfo getConcerned() {
		return concerned;
	}
}
