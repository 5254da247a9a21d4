// Stand-in for the host application server's JTA transaction manager (a plain one: no log, no
// recovery, no timeout). It keeps a current transaction per thread. Each enlisted XAResource gets
// its own branch; commit ends the branches, commits one branch in one phase, else prepares them all
// and commits those that voted XA_OK (a failed prepare rolls all back); synchronizations run before
// and after the completion.
package jeus.transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.transaction.HeuristicMixedException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Thread association lives in a ThreadLocal, and commit and rollback clear it even when they
 * throw, so a failed completion still leaves the thread free to begin again. Each branch qualifier
 * is the decimal text of the number of branches already held plus one, under one global id made
 * from a random UUID.
 */
public class TransactionManagerImpl implements TransactionManager {
	public static volatile TransactionManager txManager = new TransactionManagerImpl();

	private final ThreadLocal<TransactionImpl> current = new ThreadLocal<TransactionImpl>();

	public void begin() throws NotSupportedException {
		if (current.get() != null)
			throw new NotSupportedException("A transaction is already active on this thread.");
		current.set(new TransactionImpl());
	}

	public void commit() throws RollbackException, HeuristicMixedException, SystemException {
		try {
			active().commit();
		} finally {
			current.remove();
		}
	}

	public void rollback() throws SystemException {
		try {
			active().rollback();
		} finally {
			current.remove();
		}
	}

	public int getStatus() {
		TransactionImpl tx = current.get();
		return tx == null ? Status.STATUS_NO_TRANSACTION : tx.status;
	}

	public Transaction getTransaction() {
		return current.get();
	}

	public void setRollbackOnly() {
		active().setRollbackOnly();
	}

	/** Kept for the interface: this stand-in has no timeout. */
	public void setTransactionTimeout(int seconds) {
	}

	public Transaction suspend() {
		TransactionImpl tx = current.get();
		current.remove();
		return tx;
	}

	public void resume(Transaction tx) throws InvalidTransactionException {
		if (!(tx instanceof TransactionImpl))
			throw new InvalidTransactionException(String.valueOf(tx));
		// This stub replaces any transaction already on the thread, whereas JTA's
		// TransactionManager.resume throws IllegalStateException when the thread is already
		// associated with a transaction.
		current.set((TransactionImpl) tx);
	}

	private TransactionImpl active() {
		TransactionImpl tx = current.get();
		if (tx == null)
			throw new IllegalStateException("No transaction is active on this thread.");
		return tx;
	}

	private static SystemException systemException(Exception cause) {
		SystemException e = new SystemException(cause.toString());
		e.initCause(cause);
		return e;
	}

	static class TransactionImpl implements Transaction {
		private final byte[] gtrid = UUID.randomUUID().toString().getBytes();
		private final Map<XAResource, BranchXid> branches = new LinkedHashMap<XAResource, BranchXid>();
		private final List<XAResource> ended = new ArrayList<XAResource>();
		private final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
		private volatile int status = Status.STATUS_ACTIVE;

		public synchronized boolean enlistResource(XAResource resource) throws RollbackException, SystemException {
			checkActive();
			BranchXid xid = new BranchXid(gtrid, branches.size() + 1);
			try {
				resource.start(xid, XAResource.TMNOFLAGS);
			} catch (XAException e) {
				throw systemException(e);
			}
			branches.put(resource, xid);
			return true;
		}

		/** A resource equal to an enlisted one, else one of the same resource manager, ends its branch. */
		public synchronized boolean delistResource(XAResource resource, int flag) throws SystemException {
			try {
				for (XAResource enlisted : branches.keySet()) {
					if (!ended.contains(enlisted) && (enlisted.equals(resource) || enlisted.isSameRM(resource))) {
						enlisted.end(branches.get(enlisted), flag);
						ended.add(enlisted);
						return true;
					}
				}
			} catch (XAException e) {
				throw systemException(e);
			}
			return false;
		}

		public synchronized void registerSynchronization(Synchronization sync) throws RollbackException {
			checkActive();
			synchronizations.add(sync);
		}

		public int getStatus() {
			return status;
		}

		public void setRollbackOnly() {
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		public synchronized void commit() throws RollbackException, HeuristicMixedException, SystemException {
			if (status == Status.STATUS_ACTIVE)
				for (Synchronization sync : synchronizations)
					sync.beforeCompletion();
			if (status != Status.STATUS_ACTIVE) {
				rollback();
				throw new RollbackException("The transaction was marked for rollback.");
			}
			List<XAResource> prepared = new ArrayList<XAResource>();
			try {
				for (XAResource resource : branches.keySet())
					end(resource);
				status = Status.STATUS_PREPARING;
				if (branches.size() == 1) {
					prepared.addAll(branches.keySet());
				} else {
					for (Map.Entry<XAResource, BranchXid> branch : branches.entrySet())
						if (branch.getKey().prepare(branch.getValue()) == XAResource.XA_OK)
							prepared.add(branch.getKey());
				}
			} catch (XAException e) {
				rollback();
				RollbackException rollback = new RollbackException(e.toString());
				rollback.initCause(e);
				throw rollback;
			}
			status = Status.STATUS_COMMITTING;
			XAException failure = null;
			for (XAResource resource : prepared) {
				try {
					resource.commit(branches.get(resource), branches.size() == 1);
				} catch (XAException e) {
					failure = e;
				}
			}
			complete(Status.STATUS_COMMITTED);
			if (failure != null) {
				HeuristicMixedException mixed = new HeuristicMixedException(failure.toString());
				mixed.initCause(failure);
				throw mixed;
			}
		}

		public synchronized void rollback() throws SystemException {
			status = Status.STATUS_ROLLING_BACK;
			XAException failure = null;
			for (Map.Entry<XAResource, BranchXid> branch : branches.entrySet()) {
				try {
					end(branch.getKey());
					branch.getKey().rollback(branch.getValue());
				} catch (XAException e) {
					failure = e;
				}
			}
			complete(Status.STATUS_ROLLEDBACK);
			if (failure != null)
				throw systemException(failure);
		}

		private void end(XAResource resource) throws XAException {
			if (!ended.contains(resource)) {
				ended.add(resource);
				resource.end(branches.get(resource), XAResource.TMSUCCESS);
			}
		}

		private void complete(int result) {
			status = result;
			for (Synchronization sync : synchronizations)
				sync.afterCompletion(result);
		}

		private void checkActive() throws RollbackException {
			if (status == Status.STATUS_MARKED_ROLLBACK)
				throw new RollbackException("The transaction is marked for rollback.");
			if (status != Status.STATUS_ACTIVE)
				throw new IllegalStateException("The transaction is not active.");
		}
	}

	static class BranchXid implements Xid {
		private final byte[] gtrid;
		private final byte[] bqual;

		BranchXid(byte[] gtrid, int branch) {
			this.gtrid = gtrid;
			this.bqual = Integer.toString(branch).getBytes();
		}

		public int getFormatId() {
			return 0x4a54;
		}

		public byte[] getGlobalTransactionId() {
			return gtrid.clone();
		}

		public byte[] getBranchQualifier() {
			return bqual.clone();
		}

		public boolean equals(Object o) {
			return o instanceof Xid && ((Xid) o).getFormatId() == getFormatId()
					&& Arrays.equals(((Xid) o).getGlobalTransactionId(), gtrid) && Arrays.equals(((Xid) o).getBranchQualifier(), bqual);
		}

		public int hashCode() {
			return Arrays.hashCode(gtrid) * 31 + Arrays.hashCode(bqual);
		}
	}
}
