package jeus.jms.server.availability.message;

import java.io.Serializable;

import jeus.jms.common.message.MetaHeader;

/**
 * First phase of a cache write: the master asks each member to lock its cache and stage the value.
 */
public class PrepareCacheWriteMessage extends RequestCacheWriteMessage {
	public PrepareCacheWriteMessage(Serializable key, Serializable value, long timeout) {
		super((byte) -65, key, value, timeout);
	}

	public PrepareCacheWriteMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -65);
	}
}
