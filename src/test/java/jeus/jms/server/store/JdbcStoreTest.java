package jeus.jms.server.store;

import java.nio.file.Files;

import javax.naming.InitialContext;

import jeus.store.jdbc.platform.DerbyPlatform;
import org.junit.jupiter.api.BeforeAll;

/** P2, P4 on the JDBC store, with an embedded Derby database bound in JNDI. */
class JdbcStoreTest extends StoreRestartCase {
	@BeforeAll
	static void start() throws Exception {
		String db = Files.createTempDirectory("jdbc-store").resolve("db").toString();
		new InitialContext().rebind("jdbc/jeusmq", DerbyPlatform.getEmbeddedDataSource(db));
		configure("<jdbc><data-source>jdbc/jeusmq</data-source></jdbc>");
	}
}
