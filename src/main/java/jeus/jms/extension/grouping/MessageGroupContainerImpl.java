package jeus.jms.extension.grouping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.MessageGroupContainer;
import jeus.jms.server.mbean.MessageGroupInfo;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;

/**
 * Holds the messages of a message group on a destination until the whole group is there (the
 * message marked as the group's end has come, and every number from the first up to it), then
 * hands them to distribution in number order. A group older than the expiration time (when it is
 * positive) is given up: its messages are poisoned. A second message with a number already held is
 * refused.
 */
public class MessageGroupContainerImpl implements MessageGroupContainer {
	private final DestinationManager manager;

	private final Map<String, Group> groups = new HashMap<String, Group>();

	public MessageGroupContainerImpl(DestinationManager manager) {
		this.manager = manager;
	}

	public boolean offer(ServerMessage message, long expirationTime) {
		List<ServerMessage> poisoned = new ArrayList<ServerMessage>();
		List<ServerMessage> complete = null;
		boolean accepted;
		synchronized (this) {
			String name = message.getMessageGroupName();
			Group group = groups.get(name);
			if (group != null && expirationTime > 0 && System.currentTimeMillis() - group.created > expirationTime) {
				groups.remove(name);
				poisoned.addAll(group.messages.values());
				group = null;
			}
			if (group == null) {
				group = new Group();
				groups.put(name, group);
			}
			accepted = !group.messages.containsKey(message.getMessageGroupNumbering());
			if (accepted) {
				group.messages.put(message.getMessageGroupNumbering(), message);
				if (message.isMessageGroupEnd()) {
					group.end = message.getMessageGroupNumbering();
				}
				if (group.isComplete()) {
					groups.remove(name);
					complete = new ArrayList<ServerMessage>(group.messages.values());
				}
			}
		}
		for (ServerMessage expired : poisoned) {
			expired.onMessageEvent(MessageEvent.POISONED);
		}
		if (complete != null) {
			for (ServerMessage member : complete) {
				manager.unstack(member);
			}
		}
		return accepted;
	}

	/**
	 * A held message that expires leaves its group incomplete for good, so the rest is poisoned.
	 */
	public void expire(ServerMessage message) {
		List<ServerMessage> rest = null;
		synchronized (this) {
			Group group = groups.get(message.getMessageGroupName());
			ServerMessage held = (group == null) ? null : group.messages.get(message.getMessageGroupNumbering());
			if (held != null && held.getId() == message.getId()) {
				groups.remove(message.getMessageGroupName());
				group.messages.remove(message.getMessageGroupNumbering());
				rest = new ArrayList<ServerMessage>(group.messages.values());
			}
		}
		if (rest != null) {
			for (ServerMessage member : rest) {
				member.onMessageEvent(MessageEvent.POISONED);
			}
		}
	}

	/**
	 * Each group still gathering: its size once its last message came (else -1), the messages
	 * held, and when it expires (-1: never).
	 */
	public synchronized List<MessageGroupInfo> getMessageGroupInfo(long expirationTime) {
		List<MessageGroupInfo> infos = new ArrayList<MessageGroupInfo>();
		for (Map.Entry<String, Group> group : groups.entrySet()) {
			Group g = group.getValue();
			infos.add(new MessageGroupInfo(group.getKey(), g.end, g.messages.size(), expirationTime > 0 ? g.created + expirationTime : -1L));
		}
		return infos;
	}

	private static class Group {
		final TreeMap<Integer, ServerMessage> messages = new TreeMap<Integer, ServerMessage>();
		final long created = System.currentTimeMillis();
		int end = -1;

		boolean isComplete() {
			return end >= 0 && messages.firstKey() <= 1 && messages.size() == end - messages.firstKey() + 1;
		}
	}
}
