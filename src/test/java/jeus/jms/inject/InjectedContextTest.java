/*
 * Uses Weld SE as the host container, injects container-managed JMSContext instances into a bean,
 * and checks which scope serves them. Inside an active request, the request-scoped manager keeps
 * one context and closes it when the request ends; inside a transaction, the transaction-scoped
 * manager serves instead. The contexts helper reaches through Weld's client proxy to read a
 * manager's map of open contexts. The engine is started before Weld so that the JNDI lookups the
 * beans make can succeed.
 */
package jeus.jms.inject;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import javax.enterprise.context.ContextNotActiveException;
import javax.enterprise.context.control.RequestContextController;
import javax.inject.Inject;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.JMSConnectionFactory;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.Queue;
import javax.naming.InitialContext;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.proxy.WeldClientProxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.jms.test.EngineFixture;
import jeus.transaction.TransactionManagerImpl;

/**
 * C15: Weld SE plays the host; the beans of jeus.jms.inject are found through META-INF/beans.xml,
 * the host's context of @TransactionScoped through its extension's registration.
 */
class InjectedContextTest {
	static WeldContainer container;
	static Queue queue;

	/**
	 * Two injection points on one bean: one names a connection factory, and one takes the platform
	 * default.
	 */
	public static class Client {
		@Inject
		@JMSConnectionFactory("jms/ConnectionFactory")
		JMSContext context;
		@Inject
		JMSContext platformDefault;
	}

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		// Client is added by hand because it is a nested class of the test and not a bean of the
		// scanned archive.
		container = new Weld().addBeanClass(Client.class).initialize();
	}

	@AfterAll
	static void stop() {
		container.shutdown();
	}

	/**
	 * container.select returns a Weld client proxy; its metadata gives the real manager instance
	 * of the active scope, whose contexts map is readable here because the test shares its
	 * package.
	 */
	static Map<String, JMSContext> contexts(Class<? extends AbstractJMSContextManager> scope) {
		WeldClientProxy proxy = (WeldClientProxy) container.select(scope).get();
		return ((AbstractJMSContextManager) proxy.getMetadata().getContextualInstance()).contexts;
	}

	@Test
	void requestScopedContextIsSharedWithinTheRequestAndClosedAtItsEnd() {
		JMSContext context = container.select(Client.class).get().context;
		RequestContextController request = container.select(RequestContextController.class).get();
		// The request context must be active before the injected context is used, or the proxy
		// throws ContextNotActiveException, as the last assertion shows.
		request.activate();
		JMSContext inner;
		try {
			JMSConsumer consumer = context.createConsumer(queue);
			context.createProducer().send(queue, "injected");
			assertEquals("injected", consumer.receiveBody(String.class, 5000));
			// The consumer, the producer and the receive all went through one underlying context,
			// so the request scope holds exactly one.
			assertEquals(1, contexts(RequestScopedJMSContextManager.class).size());
			inner = contexts(RequestScopedJMSContextManager.class).values().iterator().next();
		} finally {
			request.deactivate();
		}
		// After deactivation, the context kept by the request was closed, and the injected proxy
		// has no active request to serve.
		assertThrows(IllegalStateRuntimeException.class, inner::createTextMessage);
		assertThrows(ContextNotActiveException.class, context::createTextMessage);
	}

	@Test
	void transactionScopedContextServesTheTransaction() throws Exception {
		JMSContext context = container.select(Client.class).get().context;
		RequestContextController request = container.select(RequestContextController.class).get();
		request.activate();
		try {
			// The transaction begins after the request is activated, so the transaction scope
			// takes precedence and the request manager stays empty.
			TransactionManagerImpl.txManager.begin();
			context.createProducer().send(queue, "in transaction");
			JMSContext inner = contexts(TransactionScopedJMSContextManager.class).values().iterator().next();
			assertTrue(contexts(RequestScopedJMSContextManager.class).isEmpty());
			TransactionManagerImpl.txManager.commit();
			// The commit ends the transaction scope, which closes its context.
			assertThrows(IllegalStateRuntimeException.class, inner::createTextMessage);
			// The message becomes visible only after the commit; this receive runs outside any
			// transaction, so the request scope serves it.
			assertEquals("in transaction", context.createConsumer(queue).receiveBody(String.class, 5000));
		} finally {
			request.deactivate();
		}
	}

	@Test
	void withoutJMSConnectionFactoryThePlatformDefaultServes() {
		JMSContext context = container.select(Client.class).get().platformDefault;
		RequestContextController request = container.select(RequestContextController.class).get();
		request.activate();
		try {
			context.createProducer().send(queue, "by default");
			assertEquals("by default", context.createConsumer(queue).receiveBody(String.class, 5000));
		} finally {
			request.deactivate();
		}
	}

	@Test
	void lifecycleCallsAreRefused() {
		JMSContext context = container.select(Client.class).get().context;
		// close and commit on an injected context are refused, even without an active request.
		assertThrows(IllegalStateRuntimeException.class, context::close);
		assertThrows(IllegalStateRuntimeException.class, context::commit);
	}
}
