package jeus.jms.server.mbean;

import java.io.Serializable;

/**
 * What a destination tells about a message group still gathering: its size (-1 until its last
 * message came), the messages held, and when it expires (-1: never).
 */
public class MessageGroupInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String messageGroupName;
	private final int size;
	private final int currentCount;
	private final long expirationTime;

	public MessageGroupInfo(String messageGroupName, int size, int currentCount, long expirationTime) {
		this.messageGroupName = messageGroupName;
		this.size = size;
		this.currentCount = currentCount;
		this.expirationTime = expirationTime;
	}

	public String getMessageGroupName() {
		return messageGroupName;
	}

	public int getSize() {
		return size;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public long getExpirationTime() {
		return expirationTime;
	}
}
