// Stand-in for the host application server's wrapper that its transaction manager puts around an
// enlisted XAResource; it hands every call on to the wrapped resource.
package jeus.transaction.resources;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Forwards each XAResource call unchanged; isSameRM first unwraps another wrapper, so two wrappers
 * compare by the resources they hold.
 */
public class XAResourceWrapper implements XAResource {
	private final XAResource resource;

	public XAResourceWrapper(XAResource resource) {
		this.resource = resource;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		resource.commit(xid, onePhase);
	}

	public void end(Xid xid, int flags) throws XAException {
		resource.end(xid, flags);
	}

	public void forget(Xid xid) throws XAException {
		resource.forget(xid);
	}

	public int getTransactionTimeout() throws XAException {
		return resource.getTransactionTimeout();
	}

	public boolean isSameRM(XAResource other) throws XAException {
		return resource.isSameRM(other instanceof XAResourceWrapper ? ((XAResourceWrapper) other).resource : other);
	}

	public int prepare(Xid xid) throws XAException {
		return resource.prepare(xid);
	}

	public Xid[] recover(int flag) throws XAException {
		return resource.recover(flag);
	}

	public void rollback(Xid xid) throws XAException {
		resource.rollback(xid);
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		return resource.setTransactionTimeout(seconds);
	}

	public void start(Xid xid, int flags) throws XAException {
		resource.start(xid, flags);
	}
}
