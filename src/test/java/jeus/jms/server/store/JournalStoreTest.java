package jeus.jms.server.store;

import org.junit.jupiter.api.BeforeAll;

/** P3, P4 on the journal store: messages in the journal, destinations and durable subscriptions in embedded Derby. */
class JournalStoreTest extends StoreRestartCase {
	@BeforeAll
	static void start() throws Exception {
		configure("<journal/>");
	}
}
