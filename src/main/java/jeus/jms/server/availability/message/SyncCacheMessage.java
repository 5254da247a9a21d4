/*
 * Ships a copy of the master's cache as one serialized map, in answer to AskSyncCacheMessage. The
 * field starts as an empty HashMap, so an instance made from a MetaHeader holds an empty map until
 * readBody or setCache replaces it.
 */
package jeus.jms.server.availability.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.util.ProtocolUtil;

/**
 * A copy of the master's cache, keyed by CompositeKey.
 */
public class SyncCacheMessage extends AdminMessage {
	private Map<Serializable, Serializable> cache = new HashMap<Serializable, Serializable>();

	public SyncCacheMessage(Map<Serializable, Serializable> cache) {
		super((byte) -68);
		this.cache = cache;
	}

	public SyncCacheMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -68);
	}

	public Map<Serializable, Serializable> getCache() {
		return cache;
	}

	public void setCache(Map<Serializable, Serializable> cache) {
		this.cache = cache;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		cache = (Map<Serializable, Serializable>) ProtocolUtil.readObject(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		// The map is cast to Serializable and written as a single object, so the map given to the
		// constructor or setCache must itself be Serializable; readBody gets back the written map
		// and casts it unchecked.
		ProtocolUtil.writeObject((Serializable) cache, out);
	}
}
