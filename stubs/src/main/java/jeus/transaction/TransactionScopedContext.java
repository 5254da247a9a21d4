// Stand-in for the host application server's CDI integration of its transaction manager: a CDI
// extension (registered in META-INF/services) that gives @TransactionScoped beans their context.
// The context is active while the calling thread has a transaction of TransactionManagerImpl; a
// bean is made on its first use in a transaction and destroyed when that transaction completes.
package jeus.transaction;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ContextNotActiveException;
import javax.enterprise.context.spi.Context;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AfterBeanDiscovery;
import javax.enterprise.inject.spi.Extension;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionScoped;

public class TransactionScopedContext implements Extension, Context {
	/** The beans of each transaction, each with the creational context it was made with. */
	private final Map<Transaction, Map<Contextual<?>, Object[]>> scopes = new ConcurrentHashMap<Transaction, Map<Contextual<?>, Object[]>>();

	void register(@Observes AfterBeanDiscovery event) {
		event.addContext(this);
	}

	public Class<? extends Annotation> getScope() {
		return TransactionScoped.class;
	}

	public boolean isActive() {
		return current() != null;
	}

	public <T> T get(Contextual<T> bean) {
		return get(bean, null);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Contextual<T> bean, CreationalContext<T> creation) {
		final Transaction tx = current();
		if (tx == null)
			throw new ContextNotActiveException("No transaction is active on this thread.");
		Map<Contextual<?>, Object[]> beans = scopes.get(tx);
		if (beans == null) {
			if (creation == null)
				return null;
			beans = new HashMap<Contextual<?>, Object[]>();
			scopes.put(tx, beans);
			try {
				tx.registerSynchronization(new Synchronization() {
					public void beforeCompletion() {
					}

					public void afterCompletion(int status) {
						for (Map.Entry<Contextual<?>, Object[]> held : scopes.remove(tx).entrySet())
							((Contextual<Object>) held.getKey()).destroy(held.getValue()[0], (CreationalContext<Object>) held.getValue()[1]);
					}
				});
			} catch (Exception e) {
				scopes.remove(tx);
				throw new ContextNotActiveException(e);
			}
		}
		Object[] held = beans.get(bean);
		if (held == null && creation != null)
			beans.put(bean, held = new Object[] { bean.create(creation), creation });
		return held == null ? null : (T) held[0];
	}

	private static Transaction current() {
		try {
			return TransactionManagerImpl.txManager.getTransaction();
		} catch (SystemException e) {
			throw new IllegalStateException(e);
		}
	}
}
