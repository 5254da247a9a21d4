package jeus.jms.server.store;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.sql.Statement;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import jeus.jms.test.EngineFixture;
import jeus.store.jdbc.platform.DerbyPlatform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P2, P4 on the JDBC store, with an embedded Derby database bound in JNDI. */
class JdbcStoreTest extends StoreRestartCase {
	@BeforeAll
	static void start() throws Exception {
		String db = Files.createTempDirectory("jdbc-store").resolve("db").toString();
		new InitialContext().rebind("jdbc/jeusmq", DerbyPlatform.getEmbeddedDataSource(db));
		configure("<jdbc><data-source>jdbc/jeusmq</data-source></jdbc>");
	}

	@Test
	void aFailedDatabaseCommandFailsTheCommit() throws Exception {
		DataSource db = (DataSource) new InitialContext().lookup("jdbc/jeusmq");
		try (java.sql.Connection sql = db.getConnection(); Statement statement = sql.createStatement();
				Connection c = factory().createConnection()) {
			c.start();
			Session s = c.createSession(true, Session.SESSION_TRANSACTED);
			Queue queue = s.createQueue("ExamplesQueue");
			send(s, queue, "not stored", DeliveryMode.PERSISTENT);
			statement.execute("RENAME TABLE SERVER1_MESG TO MESG_AWAY");
			try {
				assertThrows(JMSException.class, s::commit);
			} finally {
				statement.execute("RENAME TABLE MESG_AWAY TO SERVER1_MESG");
			}
			assertNull(s.createConsumer(queue).receive(500), "a message that was not stored is not delivered");
		}
	}

	/** A message still being distributed when the engine stops asks for the store manager again (ServerMessage.getStore). */
	@Test
	void aStoreManagerAskedForBetweenStopAndStartServesTheNextStart() throws Exception {
		engine.stopEngine(-1L);
		PersistenceStoreManager.getInstance();
		engine.destroyEngine();
		engine = EngineFixture.start();
		assertTrue(engine.isRunning());
	}
}
