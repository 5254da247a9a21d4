/*
 * Checks XA transactions on the examples queue through an XA connection factory that start() adds
 * to the engine configuration before starting the engine. XA connections are opened both remotely
 * and from JNDI. A plain remote connection looks at the queue from outside any transaction. Each
 * test drives the XAResource in order: start, work in the session, end, and then prepare with
 * commit, a one-phase commit, or rollback, each time with a fresh Xid from xid().
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.naming.InitialContext;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class XATest {
	/**
	 * Source of global transaction ids. incrementAndGet gives each xid() call a value not used
	 * before in this run.
	 */
	static final AtomicInteger IDS = new AtomicInteger();
	static XAConnection xaConnection, inVm;
	static Connection connection;
	static Queue queue;

	@BeforeAll
	static void start() throws Exception {
		// Edits the configuration XML text by putting an xa connection-factory element just before
		// the closing jms-engine tag. This runs before EngineFixture.start, so the engine starts
		// with it.
		EngineFixture.configure(xml -> xml.replace("</jms-engine>", "<connection-factory><name>XAFactory</name>"
				+ "<export-name>jms/XAConnectionFactory</export-name><type>xa</type></connection-factory></jms-engine>"));
		EngineFixture.start();
		InitialContext ctx = new InitialContext();
		xaConnection = ((XAConnectionFactory) EngineFixture.remoteFactory("jms/XAConnectionFactory")).createXAConnection();
		inVm = ((XAConnectionFactory) ctx.lookup("jms/XAConnectionFactory")).createXAConnection();
		inVm.start();
		connection = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		queue = (Queue) ctx.lookup("jms/ExamplesQueue");
		connection.start();
		xaConnection.start();
	}

	@AfterAll
	static void stop() throws Exception {
		xaConnection.close();
		inVm.close();
		connection.close();
	}

	/**
	 * The global id is the next counter value as four big-endian bytes, so the first call gives
	 * {0,0,0,1}. The format id and one-byte branch qualifier are the same every time, so only the
	 * global id tells Xids apart.
	 */
	static Xid xid() {
		byte[] gtrid = ByteBuffer.allocate(4).putInt(IDS.incrementAndGet()).array();
		return new Xid() {
			public int getFormatId() { return 4660; }
			public byte[] getGlobalTransactionId() { return gtrid; }
			public byte[] getBranchQualifier() { return new byte[] { 1 }; }
		};
	}

	static String receive(MessageConsumer consumer, long ms) throws Exception {
		TextMessage m = (TextMessage) consumer.receive(ms);
		return m == null ? null : m.getText();
	}

	@ParameterizedTest(name = "remote {0}")
	@ValueSource(booleans = { false, true })
	void twoPhaseCommitDeliversAndRecoverListsPrepared(boolean remote) throws Exception {
		XASession session = (remote ? xaConnection : inVm).createXASession();
		XAResource xa = session.getXAResource();
		Session plain = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = plain.createConsumer(queue);
		Xid xid = xid();
		xa.start(xid, XAResource.TMNOFLAGS);
		session.getSession().createProducer(queue).send(session.createTextMessage("two-phase"));
		xa.end(xid, XAResource.TMSUCCESS);
		// recover may return other Xid objects, so the prepared branch is matched on its global id
		// bytes.
		assertEquals(XAResource.XA_OK, xa.prepare(xid));
		assertTrue(Arrays.stream(xa.recover(XAResource.TMSTARTRSCAN))
				.anyMatch(x -> Arrays.equals(x.getGlobalTransactionId(), xid.getGlobalTransactionId())));
		// A prepared but uncommitted send must stay invisible to the plain consumer.
		assertNull(receive(consumer, 300), "a prepared send is not delivered");
		// false asks for a two-phase commit, which follows the prepare above.
		xa.commit(xid, false);
		assertEquals("two-phase", receive(consumer, 5000));
		plain.close();
		session.close();
	}

	@Test
	void onePhaseCommitAndRollbackOfReceive() throws Exception {
		Session plain = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		plain.createProducer(queue).send(plain.createTextMessage("one-phase"));
		XASession session = xaConnection.createXASession();
		XAResource xa = session.getXAResource();
		MessageConsumer consumer = session.getSession().createConsumer(queue);
		Xid xid = xid();
		xa.start(xid, XAResource.TMNOFLAGS);
		assertEquals("one-phase", receive(consumer, 5000));
		xa.end(xid, XAResource.TMSUCCESS);
		// Rolling back the receive returns the message to the queue. The next branch on the same
		// session gets it again, flagged as redelivered.
		xa.rollback(xid);
		xid = xid();
		xa.start(xid, XAResource.TMNOFLAGS);
		TextMessage again = (TextMessage) consumer.receive(5000);
		assertEquals("one-phase", again.getText());
		assertTrue(again.getJMSRedelivered());
		xa.end(xid, XAResource.TMSUCCESS);
		// true asks for a one-phase commit, since this branch was never prepared.
		xa.commit(xid, true);
		consumer.close();
		assertNull(receive(plain.createConsumer(queue), 300), "a committed receive is gone");
		plain.close();
		session.close();
	}

	@Test
	void aOnePhaseCommitEndsAnEmptyBranchAndRollsBackAFailedOne() throws Exception {
		XASession session = xaConnection.createXASession();
		XAResource xa = session.getXAResource();
		Xid empty = xid();
		xa.start(empty, XAResource.TMNOFLAGS);
		xa.end(empty, XAResource.TMSUCCESS);
		// A branch that did no work can still be committed in one phase, and recover is called on
		// the session after that.
		xa.commit(empty, true);
		session.getSession().recover(); // allowed once the transaction is over
		Xid xid = xid();
		xa.start(xid, XAResource.TMNOFLAGS);
		session.getSession().createProducer(queue).send(session.createTextMessage("undone"));
		// This send does not throw here. Its failure shows at commit, which rolls back the whole
		// branch with XA_RBROLLBACK, including the earlier undone send.
		session.getSession().createProducer(session.getSession().createQueue("NoSuchQueue")).send(session.createTextMessage("refused"));
		xa.end(xid, XAResource.TMSUCCESS);
		XAException e = assertThrows(XAException.class, () -> xa.commit(xid, true));
		assertEquals(XAException.XA_RBROLLBACK, e.errorCode);
		Session plain = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		assertNull(receive(plain.createConsumer(queue), 300));
		plain.close();
		session.close();
	}

	@Test
	void preparedRollbackDiscardsAndUnknownXidIsRefused() throws Exception {
		XASession session = xaConnection.createXASession();
		XAResource xa = session.getXAResource();
		Xid xid = xid();
		xa.start(xid, XAResource.TMNOFLAGS);
		session.getSession().createProducer(queue).send(session.createTextMessage("discarded"));
		xa.end(xid, XAResource.TMSUCCESS);
		xa.prepare(xid);
		xa.rollback(xid);
		// Once the prepared branch is rolled back, recover lists no prepared branches.
		assertEquals(0, xa.recover(XAResource.TMSTARTRSCAN).length);
		Session plain = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		assertNull(receive(plain.createConsumer(queue), 300));
		// After rollback the Xid is unknown, so committing it gives XAER_NOTA.
		XAException e = assertThrows(XAException.class, () -> xa.commit(xid, false));
		assertEquals(XAException.XAER_NOTA, e.errorCode);
		plain.close();
		session.close();
	}
}
