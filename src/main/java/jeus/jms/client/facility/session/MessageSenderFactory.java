package jeus.jms.client.facility.session;

/**
 * Gives the sender of a session's messages by kind: "lpq" gives the sender through the local
 * persistent queue, any other kind the plain sender.
 */
public class MessageSenderFactory {
	private static final MessageSenderFactory PLAIN = new MessageSenderFactory();
	private static final MessageSenderFactory LPQ = new MessageSenderFactory() {
		public SessionMessageSender createSessionMessageSender(JeusSession session) {
			return new LPQMessageSender(session);
		}
	};

	public static MessageSenderFactory getMessageSenderFactory(String kind) {
		return "lpq".equals(kind) ? LPQ : PLAIN;
	}

	public SessionMessageSender createSessionMessageSender(JeusSession session) {
		return new SessionMessageSender(session);
	}
}
