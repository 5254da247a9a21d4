/*
 * Tests the simplified JMSContext API against the example queue, over remote and in-VM factories.
 * It covers a plain send and receive, an asynchronous send with a completion listener, calls on a
 * closed context, and close or stop called from the context's own callbacks. No test starts a
 * connection itself, because by default a context starts its connection when a consumer is
 * created.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.CompletionListener;
import javax.jms.ConnectionFactory;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.Message;
import javax.jms.Queue;
import javax.naming.InitialContext;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class JMSContextTest {
	/**
	 * The same JNDI name yields a remote factory through the fixture and an in-VM one through the
	 * initial context.
	 */
	static ConnectionFactory factory, inVm;
	static Queue queue;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		InitialContext ctx = new InitialContext();
		factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		inVm = (ConnectionFactory) ctx.lookup("jms/ConnectionFactory");
		queue = (Queue) ctx.lookup("jms/ExamplesQueue");
	}

	@ParameterizedTest(name = "remote {0}")
	@ValueSource(booleans = { false, true })
	void producerAndConsumerOfAContext(boolean remote) throws Exception {
		// try-with-resources closes the context even when an assertion fails.
		try (JMSContext context = (remote ? factory : inVm).createContext()) {
			JMSConsumer consumer = context.createConsumer(queue);
			// setProperty returns the producer, so the property goes on the message this send
			// builds from the string.
			context.createProducer().setProperty("n", 7).send(queue, "simple");
			Message m = consumer.receive(5000);
			assertEquals("simple", m.getBody(String.class));
			assertEquals(7, m.getIntProperty("n"));
		}
	}

	@Test
	void asyncSendCompletes() throws Exception {
		try (JMSContext context = factory.createContext()) {
			CompletableFuture<Message> done = new CompletableFuture<>();
			context.createProducer().setAsync(new CompletionListener() {
				public void onCompletion(Message message) {
					done.complete(message);
				}

				public void onException(Message message, Exception exception) {
					done.completeExceptionally(exception);
				}
			}).send(queue, "async");
			// Waits up to 5 s for the completion callback; an exception passed to onException is
			// rethrown from get.
			assertEquals("async", done.get(5, TimeUnit.SECONDS).getBody(String.class));
			// The asynchronously sent message still reaches the queue.
			assertEquals("async", context.createConsumer(queue).receiveBody(String.class, 5000));
		}
	}

	@Test
	void closedContextRefusesCalls() throws Exception {
		JMSContext context = factory.createContext();
		context.close();
		// Both calls must throw the runtime form of the JMS illegal state error.
		assertThrows(IllegalStateRuntimeException.class, () -> context.createConsumer(queue));
		assertThrows(IllegalStateRuntimeException.class, context::createTextMessage);
	}

	@Test
	void contextRefusesCloseAndStopInItsOwnCallbacks() throws Exception {
		try (JMSContext context = factory.createContext()) {
			CompletableFuture<Object> fromCompletion = new CompletableFuture<>();
			context.createProducer().setAsync(new CompletionListener() {
				public void onCompletion(Message message) {
					// Records whether close, called from inside the completion callback, ran or
					// which exception class it threw.
					fromCompletion.complete(refused(context::close));
				}

				public void onException(Message message, Exception exception) {
					// Completing with the exception itself makes the assertion below fail and show
					// it.
					fromCompletion.complete(exception);
				}
			}).send(queue, "callback");
			assertEquals(IllegalStateRuntimeException.class, fromCompletion.get(5, TimeUnit.SECONDS));
			CompletableFuture<Object> fromMessage = new CompletableFuture<>();
			// The listener tries stop from inside its own delivery.
			context.createConsumer(queue).setMessageListener(m -> fromMessage.complete(refused(context::stop)));
			assertEquals(IllegalStateRuntimeException.class, fromMessage.get(5, TimeUnit.SECONDS));
		}
	}

	/**
	 * Returns the string allowed when the call returns, or the class of any runtime exception it
	 * throws, so the result compares directly with an exception class.
	 */
	static Object refused(Runnable call) {
		try {
			call.run();
			return "allowed";
		} catch (RuntimeException e) {
			return e.getClass();
		}
	}
}
