package jeus.jms.inject;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ContextNotActiveException;
import javax.enterprise.context.control.RequestContextController;
import javax.enterprise.context.spi.Context;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AfterBeanDiscovery;
import javax.enterprise.inject.spi.Extension;
import javax.inject.Inject;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.JMSConnectionFactory;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.Queue;
import javax.naming.InitialContext;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionScoped;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.proxy.WeldClientProxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.jms.test.EngineFixture;
import jeus.transaction.TransactionManagerImpl;

/** C15: Weld SE plays the host; the beans of jeus.jms.inject are found through META-INF/beans.xml. */
class InjectedContextTest {
	static WeldContainer container;
	static Queue queue;

	public static class Client {
		@Inject
		@JMSConnectionFactory("jms/ConnectionFactory")
		JMSContext context;
	}

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		container = new Weld().addBeanClass(Client.class).addExtension(new TransactionScope()).initialize();
	}

	@AfterAll
	static void stop() {
		container.shutdown();
	}

	static Map<String, JMSContext> contexts(Class<? extends AbstractJMSContextManager> scope) {
		WeldClientProxy proxy = (WeldClientProxy) container.select(scope).get();
		return ((AbstractJMSContextManager) proxy.getMetadata().getContextualInstance()).contexts;
	}

	@Test
	void requestScopedContextIsSharedWithinTheRequestAndClosedAtItsEnd() {
		JMSContext context = container.select(Client.class).get().context;
		RequestContextController request = container.select(RequestContextController.class).get();
		request.activate();
		JMSContext inner;
		try {
			JMSConsumer consumer = context.createConsumer(queue);
			context.createProducer().send(queue, "injected");
			assertEquals("injected", consumer.receiveBody(String.class, 5000));
			assertEquals(1, contexts(RequestScopedJMSContextManager.class).size());
			inner = contexts(RequestScopedJMSContextManager.class).values().iterator().next();
		} finally {
			request.deactivate();
		}
		assertThrows(IllegalStateRuntimeException.class, inner::createTextMessage);
		assertThrows(ContextNotActiveException.class, context::createTextMessage);
	}

	@Test
	void transactionScopedContextServesTheTransaction() throws Exception {
		JMSContext context = container.select(Client.class).get().context;
		RequestContextController request = container.select(RequestContextController.class).get();
		request.activate();
		try {
			TransactionManagerImpl.txManager.begin();
			context.createProducer().send(queue, "in transaction");
			JMSContext inner = contexts(TransactionScopedJMSContextManager.class).values().iterator().next();
			assertTrue(contexts(RequestScopedJMSContextManager.class).isEmpty());
			TransactionManagerImpl.txManager.commit();
			assertThrows(IllegalStateRuntimeException.class, inner::createTextMessage);
			assertEquals("in transaction", context.createConsumer(queue).receiveBody(String.class, 5000));
		} finally {
			request.deactivate();
		}
	}

	@Test
	void lifecycleCallsAreRefused() {
		JMSContext context = container.select(Client.class).get().context;
		assertThrows(IllegalStateRuntimeException.class, context::close);
		assertThrows(IllegalStateRuntimeException.class, context::commit);
	}

	/** The host's part: a context for @TransactionScoped beans, ended with the stand-in's transaction. */
	public static class TransactionScope implements Extension, Context {
		private final Map<Transaction, Map<Contextual<?>, Object[]>> scopes = new ConcurrentHashMap<>();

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
			Transaction tx = current();
			Map<Contextual<?>, Object[]> beans = scopes.computeIfAbsent(tx, t -> new HashMap<>());
			if (beans.isEmpty() && creation != null)
				register(tx, () -> scopes.remove(tx).forEach((b, held) -> ((Contextual<Object>) b).destroy(held[0], (CreationalContext<Object>) held[1])));
			Object[] held = beans.get(bean);
			if (held == null && creation != null)
				beans.put(bean, held = new Object[] { bean.create(creation), creation });
			return held == null ? null : (T) held[0];
		}

		private static Transaction current() {
			try {
				return TransactionManagerImpl.txManager.getTransaction();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static void register(Transaction tx, Runnable end) {
			try {
				tx.registerSynchronization(new Synchronization() {
					public void beforeCompletion() {
					}

					public void afterCompletion(int status) {
						end.run();
					}
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
