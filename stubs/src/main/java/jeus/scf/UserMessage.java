/*
 * Stand-in for the host's service-cluster framework: bytes sent by a group member.
 */
package jeus.scf;

public class UserMessage {
	private final MemberInfo sender;
	private final byte[] message;

	public UserMessage(MemberInfo sender, byte[] message) {
		this.sender = sender;
		this.message = message;
	}

	public MemberInfo getSender() {
		return sender;
	}

	public byte[] getMessage() {
		return message;
	}
}
