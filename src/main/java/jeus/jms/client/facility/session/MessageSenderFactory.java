package jeus.jms.client.facility.session;

/**
 * Gives the sender of a session's messages by kind. This client has the plain sender only, so a
 * kind that needs more (such as "lpq", the local persistent queue) gets it too and its senders
 * report no LPQ support.
 */
public class MessageSenderFactory {
	private static final MessageSenderFactory PLAIN = new MessageSenderFactory();

	public static MessageSenderFactory getMessageSenderFactory(String kind) {
		return PLAIN;
	}

	public SessionMessageSender createSessionMessageSender(JeusSession session) {
		return new SessionMessageSender(session);
	}
}
