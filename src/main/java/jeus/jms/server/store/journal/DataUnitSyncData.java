package jeus.jms.server.store.journal;

import java.io.IOException;

import jeus.store.DataUnit;
import jeus.store.StoreRid;

/**
 * A journal write deferred to the end of an XA phase.
 */
public interface DataUnitSyncData {
	DataUnit getDataUnit() throws IOException;

	void succeed(StoreRid rid);

	void failed(Throwable e);
}
