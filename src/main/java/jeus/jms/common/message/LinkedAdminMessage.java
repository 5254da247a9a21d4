package jeus.jms.common.message;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.JMSEntry;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * A request that gathers the admin notifications made while it is bound to the current thread,
 * and has them sent just ahead of itself, so the broker sees them before the request. On the
 * wire it is a plain admin message of its operation (1 linked, 6 close, 82 rollback).
 */
public class LinkedAdminMessage extends AdminMessage {
	private static final ThreadLocal<LinkedAdminMessage> current = new ThreadLocal<LinkedAdminMessage>();

	private final List<AdminMessage> linked = new ArrayList<AdminMessage>();

	public LinkedAdminMessage(byte operationID) {
		super(operationID);
	}

	public static void associateLinkedAdminMessage(LinkedAdminMessage message) {
		current.set(message);
	}

	/**
	 * Unbinds and returns the message bound to the current thread.
	 */
	public static LinkedAdminMessage deassociateLinkedAdminMessage() {
		LinkedAdminMessage message = current.get();
		current.remove();
		return message;
	}

	public static LinkedAdminMessage getCurrentLinkedAdminMessage() {
		return current.get();
	}

	public synchronized void addAdminMessage(AdminMessage message) {
		linked.add(message);
	}

	public synchronized int getLinkedMessagesSize() {
		return linked.size();
	}

	/**
	 * Sends the gathered notifications first; they go only once. If one cannot be sent, the rest
	 * are dropped and the request itself goes on to meet the same failure.
	 */
	@Override
	public boolean onBeforeSending(JMSEntry entry) {
		List<AdminMessage> toSend;
		synchronized (this) {
			toSend = new ArrayList<AdminMessage>(linked);
			linked.clear();
		}
		for (AdminMessage message : toSend) {
			try {
				entry.sendData(message);
			} catch (JMSException e) {
				break;
			}
		}
		return true;
	}
}
